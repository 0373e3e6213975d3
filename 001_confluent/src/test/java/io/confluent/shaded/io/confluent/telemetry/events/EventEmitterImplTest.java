/*
 * Sends two events through EventEmitterImpl, configured with one Kafka exporter named audit, and
 * reads them back from the exporter's topic with a plain consumer. The settings use the exporter
 * prefix: type, enabled, the events-scoped topic name, and a producer-scoped bootstrap address.
 * The emitter's labels are expected on every event as top-level JSON fields. Cluster_ID must
 * appear as clusterid, and the third label must not appear at all.
 */
package io.confluent.shaded.io.confluent.telemetry.events;

import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.confluent.telemetry.api.events.Event;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.junit.Test;

/** Against the real broker: events with the emitter's labels land on the exporter's topic. */
public class EventEmitterImplTest {
    static final String BOOTSTRAP = "127.0.0.1:" + System.getenv().getOrDefault("KAFKA_PORT", "9092");

    @Test
    public void emittedEventsReachTheKafkaExporterTopicWithLabels() throws Exception {
        // A fresh topic per run keeps earlier runs' events from being read back.
        String topic = "events-" + UUID.randomUUID();
        Map<String, Object> configs = new HashMap<>();
        configs.put("confluent.telemetry.exporter.audit.type", "kafka");
        configs.put("confluent.telemetry.exporter.audit.enabled", "true");
        configs.put("confluent.telemetry.exporter.audit.events.topic.name", topic);
        configs.put("confluent.telemetry.exporter.audit.producer.bootstrap.servers", BOOTSTRAP);

        EventEmitterImpl emitter = new EventEmitterImpl(configs);
        Map<String, String> labels = new LinkedHashMap<>();
        labels.put("region", "eu1");
        labels.put("Cluster_ID", "lkc-1");
        labels.put("dropped_because_long_", "dropped");
        // A LinkedHashMap keeps the labels in insertion order.
        emitter.setEventLabels(labels);
        emitter.emit(new Event("crn://broker-1", "io.example.login", Collections.singletonMap("user", "alice")));
        emitter.emit(new Event("crn://broker-1", "io.example.logout", Collections.singletonMap("user", "bob")));
        // The emitter is closed before the reader starts.
        emitter.close();

        List<JsonNode> events = new ArrayList<>();
        Map<String, Object> consumerConfigs = new HashMap<>();
        consumerConfigs.put("bootstrap.servers", BOOTSTRAP);
        // A new group id with earliest offset reset makes the consumer read the topic from the
        // start.
        consumerConfigs.put("group.id", "reader-" + topic);
        consumerConfigs.put("auto.offset.reset", "earliest");
        try (KafkaConsumer<String, String> consumer =
                 new KafkaConsumer<>(consumerConfigs, new StringDeserializer(), new StringDeserializer())) {
            consumer.subscribe(Collections.singleton(topic));
            // This polls at most 40 times for 500 ms each, about 20 s, stopping once two events
            // arrive.
            for (int i = 0; i < 40 && events.size() < 2; i++) {
                for (ConsumerRecord<String, String> record : consumer.poll(Duration.ofMillis(500))) {
                    events.add(new ObjectMapper().readTree(record.value()));
                }
            }
        }
        assertEquals(2, events.size());
        // The index checks expect the events in the order they were sent: login, then logout.
        assertEquals("io.example.login", events.get(0).get("type").asText());
        assertEquals("bob", events.get(1).get("data").get("user").asText());
        for (JsonNode event : events) {
            assertEquals("eu1", event.get("region").asText());
            // The label key Cluster_ID is expected as clusterid, lower-cased and without the
            // underscore.
            assertEquals("lkc-1", event.get("clusterid").asText());
            Set<String> fields = new TreeSet<>();
            event.fieldNames().forEachRemaining(fields::add);
            // The field set is exact, so dropped_because_long_ must be absent and no other extra
            // field may be added.
            assertEquals(new TreeSet<>(List.of("clusterid", "data", "id", "region", "source", "specversion", "time", "type")),
                fields);
        }
    }
}
