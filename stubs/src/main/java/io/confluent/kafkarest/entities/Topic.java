// Stand-in for the REST host's topic entity: a topic and its partitions.
package io.confluent.kafkarest.entities;

import java.util.List;

public final class Topic {
    private final String clusterId;
    private final String name;
    private final List<Partition> partitions;

    private Topic(String clusterId, String name, List<Partition> partitions) {
        this.clusterId = clusterId;
        this.name = name;
        this.partitions = partitions;
    }

    public static Topic create(String clusterId, String name, List<Partition> partitions) {
        return new Topic(clusterId, name, partitions);
    }

    public String getClusterId() {
        return clusterId;
    }

    public String getName() {
        return name;
    }

    public List<Partition> getPartitions() {
        return partitions;
    }
}
