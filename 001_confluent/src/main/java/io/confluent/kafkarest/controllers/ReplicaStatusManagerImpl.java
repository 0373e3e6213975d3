/*
 * Looks up replica status for one partition or for every partition of a topic through the
 * ConfluentAdmin replicaStatus call, and turns each returned status into a ReplicaStatus entity
 * tagged with the cluster id, topic name and partition id. The single-partition path first
 * resolves the cluster through clusterManager. The topic path fetches the topic through
 * topicManager and builds its partition set from the topic's partitions. Both chains are wrapped
 * by catchUnknownTopicPartitionException, so an unknown topic or partition fails the returned
 * future with TopicPartitionNotFoundException. The only state is the three injected collaborators,
 * each checked non-null at construction.
 */
package io.confluent.kafkarest.controllers;

import static io.confluent.kafkarest.common.CompletableFutures.catchingCompose;
import static io.confluent.kafkarest.common.KafkaFutures.toCompletableFuture;
import static io.confluent.kafkarest.controllers.Entities.checkEntityExists;
import static java.util.Objects.requireNonNull;

import com.google.common.collect.ImmutableSet;

import io.confluent.kafkarest.entities.ReplicaStatus;
import io.confluent.kafkarest.exceptions.TopicPartitionNotFoundException;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.kafka.clients.admin.ConfluentAdmin;
import org.apache.kafka.clients.admin.ReplicaStatusOptions;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.errors.UnknownTopicOrPartitionException;

/** A {@link ReplicaStatusManager} implementation. */
final class ReplicaStatusManagerImpl implements ReplicaStatusManager {

  private final TopicManager topicManager;
  private final ClusterManager clusterManager;
  private final ConfluentAdmin confluentAdminClient;

  @Inject
  ReplicaStatusManagerImpl(
      ClusterManager clusterManager,
      ConfluentAdmin confluentAdminClient,
      TopicManager topicManager) {
    // requireNonNull makes a missing dependency fail here with NullPointerException, not later
    // inside an async chain.
    this.topicManager = requireNonNull(topicManager);
    this.clusterManager = requireNonNull(clusterManager);
    this.confluentAdminClient = requireNonNull(confluentAdminClient);
  }

  @Override
  public CompletableFuture<List<ReplicaStatus>> listPartitionReplicaStatus(
      String clusterId, String topicName, int partitionId) {
    // The admin call runs only after the cluster lookup completes and passes checkEntityExists;
    // Optional.of(partitionId) lets the not-found error name the partition.
    return catchUnknownTopicPartitionException(
        clusterManager
            .getCluster(clusterId)
            .thenApply(cluster -> checkEntityExists(cluster, "Cluster %s cannot be found.", clusterId))
            .thenCompose(
                cluster -> {
                  // The same TopicPartition is both the single-element request set and the key
                  // used to pick this partition's future out of the result map.
                  final TopicPartition topicPartition = new TopicPartition(topicName, partitionId);
                  return toCompletableFuture(
                      confluentAdminClient
                          .replicaStatus(ImmutableSet.of(topicPartition), new ReplicaStatusOptions())
                          .result()
                          .get(topicPartition))
                      .thenApply(
                          replicaStatuses ->
                              replicaStatuses.stream()
                                  .map(replicaStatus ->
                                          toReplicaStatus(clusterId, topicName, partitionId, replicaStatus))
                                  .collect(Collectors.toList()));
                }),
        clusterId,
        topicName,
        Optional.of(partitionId));
  }

  @Override
  public CompletableFuture<List<ReplicaStatus>> listTopicReplicaStatus(
      String clusterId, String topicName) {
    return catchUnknownTopicPartitionException(
        topicManager
            .getTopic(clusterId, topicName)
            .thenCompose(
                topic -> {
                  // A missing topic throws UnknownTopicOrPartitionException inside the chain,
                  // which the wrapper turns into TopicPartitionNotFoundException with no partition
                  // id.
                  final Set<TopicPartition> topicPartitions =
                      topic
                          .orElseThrow(UnknownTopicOrPartitionException::new)
                          .getPartitions()
                          .stream()
                          .map(
                              partition ->
                                  new TopicPartition(partition.getTopicName(), partition.getPartitionId()))
                          .collect(Collectors.toSet());

                  // One future per result-map entry; the partition id comes from the entry's key,
                  // while the topic name comes from the method argument.
                  final List<CompletableFuture<List<ReplicaStatus>>> replicaStatusFutures =
                      confluentAdminClient
                          .replicaStatus(topicPartitions, new ReplicaStatusOptions())
                          .result()
                          .entrySet()
                          .stream()
                          .map(
                              partitionReplicaStatusEntry ->
                                  toCompletableFuture(partitionReplicaStatusEntry.getValue())
                                      .thenApply(
                                          replicaStats ->
                                              replicaStats.stream()
                                                  .map(
                                                      replicaStatus ->
                                                          toReplicaStatus(
                                                              clusterId,
                                                              topicName,
                                                              partitionReplicaStatusEntry.getKey().partition(),
                                                              replicaStatus))
                                                  .collect(Collectors.toList())))
                          .collect(Collectors.toList());

                  // allOf completes only when every partition future has; if any one fails, the
                  // combined future fails and so does the whole listing.
                  final CompletableFuture<Void> allFutures =
                      CompletableFuture.allOf(
                          replicaStatusFutures.toArray(
                              new CompletableFuture[replicaStatusFutures.size()]));

                  // join does not block here because allOf has already completed. For example,
                  // three partitions with two replicas each flatten into six entries, in the
                  // result map's iteration order.
                  return allFutures.thenApply(
                      future ->
                          replicaStatusFutures.stream()
                              .flatMap(fut -> fut.join().stream())
                              .collect(Collectors.toList()));
                }),
        clusterId,
        topicName,
        Optional.empty());
  }

  /**
   * Copies each replica field one for one and adds the request context (cluster id, topic name,
   * partition id) that the library status does not carry.
   */
  private static ReplicaStatus toReplicaStatus(
      final String clusterId,
      final String topicName,
      int partitionId,
      org.apache.kafka.common.replica.ReplicaStatus replicaStatus) {
    return ReplicaStatus.create(
        clusterId,
        topicName,
        replicaStatus.brokerId(),
        partitionId,
        replicaStatus.isLeader(),
        replicaStatus.isObserver(),
        replicaStatus.isIsrEligible(),
        replicaStatus.isInIsr(),
        replicaStatus.isCaughtUp(),
        replicaStatus.logStartOffset(),
        replicaStatus.logEndOffset(),
        replicaStatus.lastCaughtUpTimeMs(),
        replicaStatus.lastFetchTimeMs(),
        replicaStatus.linkName());
  }

  // Translates an UnknownTopicOrPartitionException into a TopicPartitionNotFoundException.
  static <T> CompletableFuture<T> catchUnknownTopicPartitionException(
      CompletableFuture<T> future,
      String clusterId,
      String topicName,
      Optional<Integer> partitionId) {
    // The handler never returns normally; it always throws, so the resulting future fails with
    // TopicPartitionNotFoundException carrying the original exception's message.
    return catchingCompose(
        future,
        UnknownTopicOrPartitionException.class,
        e -> {
          throw new TopicPartitionNotFoundException(clusterId, topicName, partitionId, e.getMessage());
        });
  }
}
