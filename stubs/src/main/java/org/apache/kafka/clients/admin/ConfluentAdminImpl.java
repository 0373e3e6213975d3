// Stand-in implementation of ConfluentAdmin. Cluster links live in one in-memory registry per
// broker address (a plain stand-in of the broker's link state); replica status is computed from
// the real broker through an Apache Kafka Admin: replicas, leader and ISR from describeTopics, log
// start and end offsets from listOffsets.
package org.apache.kafka.clients.admin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import org.apache.kafka.common.KafkaFuture;
import org.apache.kafka.common.Node;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.TopicPartitionInfo;
import org.apache.kafka.common.errors.ClusterLinkExistsException;
import org.apache.kafka.common.errors.ClusterLinkNotFoundException;
import org.apache.kafka.common.errors.InvalidClusterLinkException;
import org.apache.kafka.common.errors.UnknownTopicOrPartitionException;
import org.apache.kafka.common.internals.KafkaFutureImpl;
import org.apache.kafka.common.replica.ReplicaStatus;

class ConfluentAdminImpl implements ConfluentAdmin {
    /**
     * Link sets are keyed by the exact bootstrap.servers text, so clients that spell the same
     * cluster's address differently see separate links. All links are lost when the JVM exits,
     * unlike real cluster links, which the brokers keep.
     */
    private static final Map<String, Map<String, ClusterLinkListing>> LINKS_BY_BROKER = new ConcurrentHashMap<>();

    private final Admin admin;
    private final Map<String, ClusterLinkListing> links;

    ConfluentAdminImpl(Properties props) {
        admin = Admin.create(props);
        links = LINKS_BY_BROKER.computeIfAbsent(
            String.valueOf(props.get(AdminClientConfig.BOOTSTRAP_SERVERS_CONFIG)), address -> new HashMap<>());
    }

    @Override
    public ListClusterLinksResult listClusterLinks(ListClusterLinksOptions options) {
        synchronized (links) {
            return new ListClusterLinksResult(KafkaFuture.completedFuture(links.values().stream()
                .map(l -> new ClusterLinkListing(l.linkName(), l.linkId(), l.clusterId(),
                    options.includeTopics() ? l.topics() : Optional.empty()))
                .collect(Collectors.toList())));
        }
    }

    @Override
    public CreateClusterLinksResult createClusterLinks(Collection<NewClusterLink> clusterLinks,
                                                       CreateClusterLinksOptions options) {
        synchronized (links) {
            for (NewClusterLink link : clusterLinks) {
                if (link.linkName() == null || link.linkName().isEmpty()) {
                    return new CreateClusterLinksResult(failed(
                        new InvalidClusterLinkException("A cluster link needs a name.")));
                }
                if (links.containsKey(link.linkName())) {
                    return new CreateClusterLinksResult(failed(
                        new ClusterLinkExistsException("Cluster link '" + link.linkName() + "' already exists.")));
                }
                // The stand-in cannot reach a remote cluster to learn its id.
                if (link.clusterId() == null) {
                    return new CreateClusterLinksResult(failed(
                        new InvalidClusterLinkException("Cluster link '" + link.linkName() + "' names no remote cluster.")));
                }
            }
            if (!options.validateOnly()) {
                clusterLinks.forEach(link -> links.put(link.linkName(), new ClusterLinkListing(link.linkName(),
                    UUID.randomUUID(), link.clusterId(), Optional.of(Collections.emptyList()))));
            }
        }
        return new CreateClusterLinksResult(KafkaFuture.completedFuture(null));
    }

    @Override
    public DeleteClusterLinksResult deleteClusterLinks(Collection<String> linkNames, DeleteClusterLinksOptions options) {
        synchronized (links) {
            for (String name : linkNames) {
                if (!links.containsKey(name)) {
                    return new DeleteClusterLinksResult(failed(
                        new ClusterLinkNotFoundException("Cluster link '" + name + "' does not exist.")));
                }
            }
            if (!options.validateOnly()) {
                linkNames.forEach(links::remove);
            }
        }
        return new DeleteClusterLinksResult(KafkaFuture.completedFuture(null));
    }

    @Override
    public ReplicaStatusResult replicaStatus(Set<TopicPartition> partitions, ReplicaStatusOptions options) {
        Map<TopicPartition, KafkaFuture<List<ReplicaStatus>>> result = new HashMap<>();
        Set<String> topics = partitions.stream().map(TopicPartition::topic).collect(Collectors.toSet());
        KafkaFuture<Map<String, TopicDescription>> descriptions = admin.describeTopics(topics).allTopicNames();
        for (TopicPartition partition : partitions) {
            KafkaFutureImpl<List<ReplicaStatus>> future = new KafkaFutureImpl<>();
            // Off the Admin's own thread, which the blocking offset look-ups would otherwise stall.
            CompletableFuture.runAsync(() -> {
                try {
                    future.complete(statusOf(partition, descriptions.get().get(partition.topic())));
                } catch (Exception e) {
                    future.completeExceptionally(e instanceof ExecutionException ? e.getCause() : e);
                }
            });
            result.put(partition, future);
        }
        return new ReplicaStatusResult(result);
    }

    private List<ReplicaStatus> statusOf(TopicPartition partition, TopicDescription description) throws Exception {
        TopicPartitionInfo info = description.partitions().stream()
            .filter(p -> p.partition() == partition.partition()).findAny()
            .orElseThrow(() -> new UnknownTopicOrPartitionException("Partition " + partition + " does not exist."));
        long start = admin.listOffsets(Collections.singletonMap(partition, OffsetSpec.earliest()))
            .partitionResult(partition).get().offset();
        long end = admin.listOffsets(Collections.singletonMap(partition, OffsetSpec.latest()))
            .partitionResult(partition).get().offset();
        List<ReplicaStatus> statuses = new ArrayList<>();
        for (Node replica : info.replicas()) {
            boolean inIsr = info.isr().contains(replica);
            // The broker tells nothing of fetch times through this Admin: -1 stands for unknown.
            statuses.add(new ReplicaStatus(replica.id(), info.leader() != null && info.leader().id() == replica.id(),
                false, true, inIsr, inIsr, start, end, -1L, -1L, null));
        }
        return statuses;
    }

    private static KafkaFuture<Void> failed(Exception e) {
        KafkaFutureImpl<Void> future = new KafkaFutureImpl<>();
        future.completeExceptionally(e);
        return future;
    }

    @Override
    public void close() {
        admin.close();
    }
}
