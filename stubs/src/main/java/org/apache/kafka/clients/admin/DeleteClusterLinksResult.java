// Stand-in for the broker distribution's result of deleting cluster links.
package org.apache.kafka.clients.admin;

import org.apache.kafka.common.KafkaFuture;

public class DeleteClusterLinksResult {
    private final KafkaFuture<Void> all;

    DeleteClusterLinksResult(KafkaFuture<Void> all) {
        this.all = all;
    }

    public KafkaFuture<Void> all() {
        return all;
    }
}
