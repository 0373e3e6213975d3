// Stand-in for the REST host's topic controller: a topic and its partitions, described through the
// request's Admin once the cluster is known.
package io.confluent.kafkarest.controllers;

import io.confluent.kafkarest.common.CompletableFutures;
import io.confluent.kafkarest.common.KafkaFutures;
import io.confluent.kafkarest.entities.Partition;
import io.confluent.kafkarest.entities.Topic;

import java.util.Collections;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.common.errors.UnknownTopicOrPartitionException;

public final class TopicManagerImpl implements TopicManager {
    private final Admin admin;
    private final ClusterManager clusterManager;

    @Inject
    public TopicManagerImpl(Admin admin, ClusterManager clusterManager) {
        this.admin = admin;
        this.clusterManager = clusterManager;
    }

    @Override
    public CompletableFuture<Optional<Topic>> getTopic(String clusterId, String topicName) {
        // Only partitions are kept, each with just topic name and id; the REST host's own topic
        // entity also holds the cluster id, topic name and replication factor.
        CompletableFuture<Optional<Topic>> topic = clusterManager.getCluster(clusterId)
            .thenApply(cluster -> Entities.checkEntityExists(cluster, "Cluster %s cannot be found.", clusterId))
            .thenCompose(cluster -> KafkaFutures.toCompletableFuture(
                admin.describeTopics(Collections.singleton(topicName)).allTopicNames()))
            .thenApply(descriptions -> Optional.of(Topic.create(
                descriptions.get(topicName).partitions().stream()
                    .map(p -> Partition.create(topicName, p.partition()))
                    .collect(Collectors.toList()))));
        return CompletableFutures.catchingCompose(topic, UnknownTopicOrPartitionException.class,
            e -> CompletableFuture.completedFuture(Optional.empty()));
    }
}
