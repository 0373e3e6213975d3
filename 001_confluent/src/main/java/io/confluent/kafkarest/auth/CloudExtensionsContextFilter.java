package io.confluent.kafkarest.auth;

import io.confluent.kafkarest.KafkaRestConfig;
import io.confluent.kafkarest.KafkaRestContext;
import io.confluent.kafkarest.extension.KafkaRestContextProvider;

import java.security.Principal;
import java.util.Objects;

import javax.inject.Inject;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;

/**
 * Filter that creates a {@link KafkaRestContext KafkaRestContext} for the request's user
 * principal, makes it the current context and stores it as a request property.
 */
public final class CloudExtensionsContextFilter implements ContainerRequestFilter {
  /**
   * Key under which the per-request context is stored; anything reading it back must use this same
   * name.
   */
  static final String KAFKA_REST_CONTEXT_PROPERTY_NAME = "io.confluent.kafkarest.auth.context";

  private final KafkaRestConfig config;

  @Inject
  public CloudExtensionsContextFilter(KafkaRestConfig config) {
    this.config = Objects.requireNonNull(config);
  }

  @Override
  public void filter(ContainerRequestContext requestContext) {
    // Under JAX-RS this is null for an unauthenticated request; the factory receives it as is.
    Principal principal = requestContext.getSecurityContext().getUserPrincipal();
    KafkaRestContext context = KafkaRestContextFactory.create(principal, config);

    // The same instance is published both as the current context and as a request property, so
    // later stages see one context per request.
    KafkaRestContextProvider.setCurrentContext(context);
    requestContext.setProperty(KAFKA_REST_CONTEXT_PROPERTY_NAME, context);
  }
}
