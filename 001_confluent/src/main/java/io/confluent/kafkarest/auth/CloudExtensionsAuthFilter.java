package io.confluent.kafkarest.auth;

import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Priority;
import javax.ws.rs.Priorities;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

/**
 * Turns HTTP basic credentials (an API key and secret) into a CloudPrincipal whose client configs
 * log in to Kafka with SASL/PLAIN as that key; the host's own settings give the security protocol.
 * Runs before the context filter; a request without credentials, or with malformed ones, is
 * answered 401.
 */
@Priority(Priorities.AUTHENTICATION)
public final class CloudExtensionsAuthFilter implements ContainerRequestFilter {

  private static final String BASIC = "Basic ";

  @Override
  public void filter(ContainerRequestContext requestContext) {
    String header = requestContext.getHeaderString(HttpHeaders.AUTHORIZATION);
    String[] credentials = new String[0];
    if (header != null && header.startsWith(BASIC)) {
      try {
        credentials = new String(Base64.getDecoder().decode(header.substring(BASIC.length()).trim()),
            StandardCharsets.UTF_8).split(":", 2);
      } catch (IllegalArgumentException e) {
        // Not base64: answered like a request without credentials.
      }
    }
    if (credentials.length != 2) {
      requestContext.abortWith(Response.status(Response.Status.UNAUTHORIZED)
          .header(HttpHeaders.WWW_AUTHENTICATE, "Basic realm=\"kafka-rest\"").build());
      return;
    }
    Map<String, String> clientConfigs = new HashMap<>();
    clientConfigs.put("sasl.mechanism", "PLAIN");
    clientConfigs.put("sasl.jaas.config", String.format(
        "org.apache.kafka.common.security.plain.PlainLoginModule required username=\"%s\" password=\"%s\";",
        credentials[0], credentials[1]));
    CloudPrincipal principal = new CloudPrincipal(credentials[0], clientConfigs);
    boolean secure = requestContext.getSecurityContext().isSecure();
    requestContext.setSecurityContext(new SecurityContext() {
      @Override
      public Principal getUserPrincipal() {
        return principal;
      }

      @Override
      public boolean isUserInRole(String role) {
        return false;
      }

      @Override
      public boolean isSecure() {
        return secure;
      }

      @Override
      public String getAuthenticationScheme() {
        return SecurityContext.BASIC_AUTH;
      }
    });
  }
}
