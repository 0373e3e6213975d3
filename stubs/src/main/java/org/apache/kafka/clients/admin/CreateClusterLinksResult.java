// Stand-in for the broker distribution's result of creating cluster links.
package org.apache.kafka.clients.admin;

import org.apache.kafka.common.KafkaFuture;

public class CreateClusterLinksResult {
    private final KafkaFuture<Void> all;

    CreateClusterLinksResult(KafkaFuture<Void> all) {
        this.all = all;
    }

    public KafkaFuture<Void> all() {
        return all;
    }
}
