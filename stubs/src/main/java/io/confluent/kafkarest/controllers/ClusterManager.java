// Stand-in for the REST host's cluster controller interface.
package io.confluent.kafkarest.controllers;

import io.confluent.kafkarest.entities.Cluster;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

public interface ClusterManager {
    /** Empty when the cluster the Admin reaches has another id. */
    CompletableFuture<Optional<Cluster>> getCluster(String clusterId);
}
