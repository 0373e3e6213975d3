// Stand-in for the broker distribution's result of listing cluster links.
package org.apache.kafka.clients.admin;

import java.util.Collection;

import org.apache.kafka.common.KafkaFuture;

public class ListClusterLinksResult {
    private final KafkaFuture<Collection<ClusterLinkListing>> result;

    ListClusterLinksResult(KafkaFuture<Collection<ClusterLinkListing>> result) {
        this.result = result;
    }

    public KafkaFuture<Collection<ClusterLinkListing>> result() {
        return result;
    }
}
