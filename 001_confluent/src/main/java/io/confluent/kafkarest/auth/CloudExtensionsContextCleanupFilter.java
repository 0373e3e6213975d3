/*
 * After each response is built, shuts down the KafkaRestContext that the context filter stored as
 * a request property, then clears the provider's current context.
 */
package io.confluent.kafkarest.auth;

import io.confluent.kafkarest.KafkaRestContext;
import io.confluent.kafkarest.extension.KafkaRestContextProvider;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;

/**
 * Shuts down the request's context once the response is ready, and clears the current context.
 */
public final class CloudExtensionsContextCleanupFilter implements ContainerResponseFilter {

  @Override
  public void filter(ContainerRequestContext requestContext, ContainerResponseContext responseContext) {
    Object context =
        requestContext.getProperty(CloudExtensionsContextFilter.KAFKA_REST_CONTEXT_PROPERTY_NAME);
    // instanceof is also false when the property is absent, so requests that never got a context
    // skip the shutdown.
    if (context instanceof KafkaRestContext) {
      ((KafkaRestContext) context).shutdown();
    }
    // Runs whether or not a context was stored for this request.
    KafkaRestContextProvider.clearCurrentContext();
  }
}
