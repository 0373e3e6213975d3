/*
 * Binds the cloud cluster manager to ClusterManager at rank 1, so HK2 prefers it over
 * default-ranked bindings.
 */
package io.confluent.kafkarest.controllers;

import org.glassfish.hk2.utilities.binding.AbstractBinder;

public final class CloudExtensionsControllerModule extends AbstractBinder {

  @Override
  protected void configure() {
    bind(CloudClusterManagerImpl.class).to(ClusterManager.class).ranked(1);
  }
}
