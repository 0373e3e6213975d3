/*
 * Sends two events through an event emitter with a Kafka exporter, then consumes the exporter's
 * topic and prints what arrived. The emitter gets its exporter type, enablement, topic and
 * producer bootstrap from flat config keys. It also gets a label map before emitting, and is
 * closed before any reading starts. A consumer in a fresh group reads from the earliest offset.
 */
package examples;

import io.confluent.shaded.io.confluent.telemetry.events.EventEmitterImpl;
import io.confluent.telemetry.api.events.Event;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.StringDeserializer;

/** Two events emitted with labels to a Kafka exporter, then read back from its topic. */
public class EventsExample {
    static final String BOOTSTRAP = "127.0.0.1:" + System.getenv().getOrDefault("KAFKA_PORT", "9092");

    public static void main(String[] args) {
        String topic = "events-" + UUID.randomUUID();
        Map<String, Object> configs = new HashMap<>();
        configs.put("confluent.telemetry.exporter.audit.type", "kafka");
        configs.put("confluent.telemetry.exporter.audit.enabled", "true");
        // A random topic per run keeps events from earlier runs out of the read-back.
        configs.put("confluent.telemetry.exporter.audit.events.topic.name", topic);
        configs.put("confluent.telemetry.exporter.audit.producer.bootstrap.servers", BOOTSTRAP);

        EventEmitterImpl emitter = new EventEmitterImpl(configs);
        Map<String, String> labels = new HashMap<>();
        labels.put("region", "eu1");
        labels.put("Cluster_ID", "lkc-1");
        emitter.setEventLabels(labels);
        emitter.emit(new Event("crn://broker-1", "io.example.login", Collections.singletonMap("user", "alice")));
        emitter.emit(new Event("crn://broker-1", "io.example.logout", Collections.singletonMap("user", "alice")));
        emitter.close();

        Map<String, Object> consumerConfigs = new HashMap<>();
        consumerConfigs.put("bootstrap.servers", BOOTSTRAP);
        // A group id derived from the new topic has no committed offsets, so auto.offset.reset
        // applies and reading starts at the first event.
        consumerConfigs.put("group.id", "reader-" + topic);
        consumerConfigs.put("auto.offset.reset", "earliest");
        try (KafkaConsumer<String, String> consumer =
                 new KafkaConsumer<>(consumerConfigs, new StringDeserializer(), new StringDeserializer())) {
            consumer.subscribe(Collections.singleton(topic));
            int read = 0;
            // At most 40 polls of 500 ms bound the wait to about 20 seconds. The loop stops once
            // two records are read, though one batch may push the count past two.
            for (int i = 0; i < 40 && read < 2; i++) {
                for (ConsumerRecord<String, String> record : consumer.poll(Duration.ofMillis(500))) {
                    System.out.println(record.value());
                    read++;
                }
            }
        }
    }
}
