// Stand-in for the REST host's partition entity.
package io.confluent.kafkarest.entities;

public final class Partition {
    private final String clusterId;
    private final String topicName;
    private final int partitionId;

    private Partition(String clusterId, String topicName, int partitionId) {
        this.clusterId = clusterId;
        this.topicName = topicName;
        this.partitionId = partitionId;
    }

    public static Partition create(String clusterId, String topicName, int partitionId) {
        return new Partition(clusterId, topicName, partitionId);
    }

    public String getClusterId() {
        return clusterId;
    }

    public String getTopicName() {
        return topicName;
    }

    public int getPartitionId() {
        return partitionId;
    }
}
