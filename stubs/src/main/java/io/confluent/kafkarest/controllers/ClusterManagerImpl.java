// Stand-in for the REST host's cluster controller: the cluster the request's Admin reaches.
package io.confluent.kafkarest.controllers;

import io.confluent.kafkarest.common.KafkaFutures;
import io.confluent.kafkarest.entities.Cluster;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import javax.inject.Inject;

import org.apache.kafka.clients.admin.Admin;

public final class ClusterManagerImpl implements ClusterManager {
    private final Admin admin;

    @Inject
    public ClusterManagerImpl(Admin admin) {
        this.admin = admin;
    }

    @Override
    public CompletableFuture<Optional<Cluster>> getCluster(String clusterId) {
        // Only the id is set; the host's cluster also holds controller and brokers.
        return KafkaFutures.toCompletableFuture(admin.describeCluster().clusterId())
            .thenApply(id -> id.equals(clusterId) ? Optional.of(Cluster.create(id)) : Optional.empty());
    }
}
