/*
 * Turns each telemetry event into a Kafka record: configure must run first, because it sets the
 * topic and builds the only producer that emit and close use. Before configure, both fields are
 * null, so emit or close would throw NullPointerException. Jackson writes the event as JSON, and
 * the event id becomes the record key.
 */
package io.confluent.shaded.io.confluent.telemetry.events.exporter.kafka;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.confluent.shaded.io.confluent.telemetry.events.exporter.Exporter;
import io.confluent.telemetry.api.events.Event;

import java.util.HashMap;
import java.util.Map;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.common.serialization.StringSerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends each event as JSON to the topic "topic.name" without waiting for the broker; a failed
 * send is logged.
 */
public class EventAsyncKafkaExporter implements Exporter<Event> {
  private static final Logger log = LoggerFactory.getLogger(EventAsyncKafkaExporter.class);
  private static final String PRODUCER_PREFIX = "producer.";

  private final ObjectMapper objectMapper = new ObjectMapper();
  private String topic;
  private KafkaProducer<String, String> producer;

  /**
   * A missing topic.name fails before any producer is built. Only keys under the producer prefix
   * reach the producer, with the prefix cut off. For example, producer.bootstrap.servers becomes
   * bootstrap.servers, while topic.name is not passed on.
   */
  public void configure(Map<String, Object> configs) {
    Object topicName = configs.get("topic.name");
    if (topicName == null) {
      throw new ConfigException("Missing value of config: topic.name");
    }
    topic = topicName.toString();
    Map<String, Object> producerConfigs = new HashMap<>();
    configs.forEach((key, value) -> {
      if (key.startsWith(PRODUCER_PREFIX)) {
        producerConfigs.put(key.substring(PRODUCER_PREFIX.length()), value);
      }
    });
    // The serializers are passed as objects, so the settings need no key.serializer or
    // value.serializer entries.
    producer = new KafkaProducer<>(producerConfigs, new StringSerializer(), new StringSerializer());
  }

  @Override
  public void emit(Event event) {
    final String json;
    // A serialization failure reaches the caller as IllegalArgumentException, and nothing is sent
    // for that event.
    try {
      json = objectMapper.writeValueAsString(event);
    } catch (JsonProcessingException e) {
      throw new IllegalArgumentException("Event cannot be written as JSON", e);
    }
    // Keying by event id puts records with the same id in the same partition under Kafka's default
    // partitioner. The callback runs later, so send returns without waiting.
    producer.send(new ProducerRecord<>(topic, event.getId(), json), (metadata, exception) -> {
      if (exception != null) {
        log.error("Failed to export event {} to topic {}", event.getId(), topic, exception);
      }
    });
  }

  @Override
  public void close() {
    // KafkaProducer.close blocks until sends already handed to the producer have completed.
    producer.close();
  }
}
