package io.confluent.kafkarest.auth;

import io.confluent.kafkarest.DefaultKafkaRestContext;
import io.confluent.kafkarest.KafkaRestConfig;
import io.confluent.kafkarest.KafkaRestContext;

import java.security.Principal;

final class KafkaRestContextFactory {

  private KafkaRestContextFactory() {
  }

  /**
   * A Cloud context acting as a CloudPrincipal; any other principal, or none, gets the default one.
   */
  static KafkaRestContext create(Principal principal, KafkaRestConfig config) {
    if (principal instanceof CloudPrincipal) {
      return new CloudKafkaRestContext((CloudPrincipal) principal, config);
    }
    return new DefaultKafkaRestContext(config);
  }
}
