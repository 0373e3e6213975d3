// Stand-in for the REST host's per-request context: the config and the Kafka clients built from it.
package io.confluent.kafkarest;

import io.confluent.kafkarest.v2.KafkaConsumerManager;

import org.apache.kafka.clients.admin.Admin;

public interface KafkaRestContext {
    KafkaRestConfig getConfig();

    ProducerPool getProducerPool();

    KafkaConsumerManager getKafkaConsumerManager();

    Admin getAdmin();

    void shutdown();
}
