/*
 * Registers the cloud-specific pieces with the REST application: an HK2 binder that ranks the
 * cloud cluster manager above other ClusterManager bindings, and three request filters that set up
 * a per-request context, authenticate, and clean the context up afterwards.
 */
package io.confluent.kafkarest;

import io.confluent.kafkarest.auth.CloudExtensionsAuthFilter;
import io.confluent.kafkarest.auth.CloudExtensionsContextCleanupFilter;
import io.confluent.kafkarest.auth.CloudExtensionsContextFilter;
import io.confluent.kafkarest.controllers.CloudExtensionsControllerModule;
import io.confluent.kafkarest.extension.RestResourceExtension;

import javax.ws.rs.core.Configurable;

/**
 * Extension that registers the Cloud specific controller bindings and the
 * context, auth and context cleanup request filters.
 */
public final class CloudKafkaRestResourceExtension implements RestResourceExtension {

  @Override
  public void register(final Configurable<?> config, final KafkaRestConfig kafkaRestConfig) {
    config.register(CloudExtensionsControllerModule.class);
    config.register(CloudExtensionsContextFilter.class);
    config.register(CloudExtensionsAuthFilter.class);
    config.register(CloudExtensionsContextCleanupFilter.class);
  }

  /**
   * This extension holds nothing of its own, so there is nothing to release.
   */
  @Override
  public void clean() {
  }
}
