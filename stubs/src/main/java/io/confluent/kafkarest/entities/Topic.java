// Stand-in for the REST host's topic entity: a topic's partitions.
package io.confluent.kafkarest.entities;

import java.util.List;

public final class Topic {
    private final List<Partition> partitions;

    private Topic(List<Partition> partitions) {
        this.partitions = partitions;
    }

    public static Topic create(List<Partition> partitions) {
        return new Topic(partitions);
    }

    public List<Partition> getPartitions() {
        return partitions;
    }
}
