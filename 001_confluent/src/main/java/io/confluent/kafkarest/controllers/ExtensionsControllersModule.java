/*
 * Binds each extension controller interface to its implementation so HK2 can inject them into
 * resources. None of these bindings sets a rank, so each uses the default.
 */
package io.confluent.kafkarest.controllers;

import org.glassfish.hk2.utilities.binding.AbstractBinder;

public final class ExtensionsControllersModule extends AbstractBinder {

  @Override
  protected void configure() {
    // Each line maps one interface to exactly one implementation.
    bind(BalancerManagerImpl.class).to(BalancerManager.class);
    bind(BrokerReplicaExclusionManagerImpl.class).to(BrokerReplicaExclusionManager.class);
    bind(BrokerTaskManagerImpl.class).to(BrokerTaskManager.class);
    bind(ExtensionsBrokerManagerImpl.class).to(ExtensionsBrokerManager.class);
    bind(HealthCheckManagerImpl.class).to(HealthCheckManager.class);
    bind(LinkConfigManagerImpl.class).to(LinkConfigManager.class);
    bind(LinkManagerImpl.class).to(LinkManager.class);
    bind(MirrorManagerImpl.class).to(MirrorManager.class);
    bind(RemoveBrokerTaskManagerImpl.class).to(RemoveBrokerTaskManager.class);
    bind(ReplicaStatusManagerImpl.class).to(ReplicaStatusManager.class);
  }
}
