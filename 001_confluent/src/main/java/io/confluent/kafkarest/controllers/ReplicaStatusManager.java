package io.confluent.kafkarest.controllers;

import io.confluent.kafkarest.entities.ReplicaStatus;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * The status of each replica of one partition, or of every partition of a topic.
 */
public interface ReplicaStatusManager {

  CompletableFuture<List<ReplicaStatus>> listPartitionReplicaStatus(
      String clusterId, String topicName, int partitionId);

  CompletableFuture<List<ReplicaStatus>> listTopicReplicaStatus(String clusterId, String topicName);
}
