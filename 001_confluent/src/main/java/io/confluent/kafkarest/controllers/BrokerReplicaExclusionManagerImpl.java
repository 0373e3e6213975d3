/*
 * Empty implementation with an injectable no-argument constructor and no state.
 */
package io.confluent.kafkarest.controllers;

import javax.inject.Inject;

final class BrokerReplicaExclusionManagerImpl implements BrokerReplicaExclusionManager {

  @Inject
  BrokerReplicaExclusionManagerImpl() {
  }
}
