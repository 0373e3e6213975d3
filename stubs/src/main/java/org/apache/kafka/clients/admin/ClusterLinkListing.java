// Stand-in for the broker distribution's description of one cluster link.
package org.apache.kafka.clients.admin;

import java.util.Collection;
import java.util.Optional;
import java.util.UUID;

public class ClusterLinkListing {
    private final String linkName;
    private final UUID linkId;
    private final String clusterId;
    private final Optional<Collection<String>> topics;

    public ClusterLinkListing(String linkName, UUID linkId, String clusterId, Optional<Collection<String>> topics) {
        this.linkName = linkName;
        this.linkId = linkId;
        this.clusterId = clusterId;
        this.topics = topics;
    }

    public String linkName() {
        return linkName;
    }

    public UUID linkId() {
        return linkId;
    }

    public String clusterId() {
        return clusterId;
    }

    public Optional<Collection<String>> topics() {
        return topics;
    }
}
