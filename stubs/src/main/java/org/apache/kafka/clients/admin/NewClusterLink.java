// Stand-in for the broker distribution's request for a new cluster link.
package org.apache.kafka.clients.admin;

import java.util.Map;

public class NewClusterLink {
    private final String linkName;
    private final String clusterId;

    /** The configs are for the broker's link; the stand-in's in-memory registry keeps none. */
    public NewClusterLink(String linkName, String clusterId, Map<String, String> configs) {
        this.linkName = linkName;
        this.clusterId = clusterId;
    }

    public String linkName() {
        return linkName;
    }

    public String clusterId() {
        return clusterId;
    }
}
