/*
 * Reports the asked-for cluster when the current context's Admin describes a cluster with that
 * same id, and otherwise gives an empty Optional.
 */
package io.confluent.kafkarest.controllers;

import io.confluent.kafkarest.common.KafkaFutures;
import io.confluent.kafkarest.entities.Cluster;
import io.confluent.kafkarest.extension.KafkaRestContextProvider;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import javax.inject.Inject;

/**
 * Answers the cluster through the current context's Admin, so the broker sees the request's user.
 */
final class CloudClusterManagerImpl implements ClusterManager {

  @Inject
  CloudClusterManagerImpl() {
  }

  @Override
  public CompletableFuture<Optional<Cluster>> getCluster(String clusterId) {
    // The broker's cluster id arrives as a KafkaFuture and is converted so thenApply can compare
    // it. For example, asking for "a" when the cluster is "b" gives Optional.empty, not an error.
    return KafkaFutures.toCompletableFuture(
            KafkaRestContextProvider.getCurrentContext().getAdmin().describeCluster().clusterId())
        .thenApply(id -> id.equals(clusterId) ? Optional.of(Cluster.create(id)) : Optional.empty());
  }
}
