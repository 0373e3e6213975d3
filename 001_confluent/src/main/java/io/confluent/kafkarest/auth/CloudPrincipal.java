package io.confluent.kafkarest.auth;

import java.security.Principal;
import java.util.Map;

/**
 * An authenticated user and the Kafka client configs that act as that user.
 */
public final class CloudPrincipal implements Principal {

  private final String name;
  private final Map<String, String> clientConfigs;

  public CloudPrincipal(String name, Map<String, String> clientConfigs) {
    this.name = name;
    this.clientConfigs = clientConfigs;
  }

  @Override
  public String getName() {
    return name;
  }

  public Map<String, String> getClientConfigs() {
    return clientConfigs;
  }
}
