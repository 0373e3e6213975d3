// Stand-in for the REST host's partition entity.
package io.confluent.kafkarest.entities;

public final class Partition {
    private final String topicName;
    private final int partitionId;

    private Partition(String topicName, int partitionId) {
        this.topicName = topicName;
        this.partitionId = partitionId;
    }

    public static Partition create(String topicName, int partitionId) {
        return new Partition(topicName, partitionId);
    }

    public String getTopicName() {
        return topicName;
    }

    public int getPartitionId() {
        return partitionId;
    }
}
