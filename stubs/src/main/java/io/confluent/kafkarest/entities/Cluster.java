// Stand-in for the REST host's cluster entity.
package io.confluent.kafkarest.entities;

public final class Cluster {
    private final String clusterId;

    private Cluster(String clusterId) {
        this.clusterId = clusterId;
    }

    public static Cluster create(String clusterId) {
        return new Cluster(clusterId);
    }

    public String getClusterId() {
        return clusterId;
    }
}
