// Stand-in for the broker distribution's request for a new cluster link.
package org.apache.kafka.clients.admin;

import java.util.Map;

public class NewClusterLink {
    private final String linkName;
    private final String clusterId;
    private final Map<String, String> configs;

    public NewClusterLink(String linkName, String clusterId, Map<String, String> configs) {
        this.linkName = linkName;
        this.clusterId = clusterId;
        this.configs = configs;
    }

    public String linkName() {
        return linkName;
    }

    public String clusterId() {
        return clusterId;
    }

    public Map<String, String> configs() {
        return configs;
    }
}
