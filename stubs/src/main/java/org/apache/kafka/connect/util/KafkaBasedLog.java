// Stand-in for the KafkaBasedLog form the API-key store constructs (topic, producer configs, consumer
// configs, callback, time, initializer, load timeout), which Apache Kafka's connect-runtime lacks.
// It consumes the whole topic for real: start() reads it from the beginning to its end, then a
// thread keeps reading until stop().
package org.apache.kafka.connect.util;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.PartitionInfo;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.errors.WakeupException;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.connect.errors.ConnectException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Only reads: unlike Apache Kafka's KafkaBasedLog, it creates no producer and has no send, flush
 * or readToEnd, so records reach callers only through the callback, and its work thread just polls
 * until stop() without serving any read-to-end requests.
 */
public class KafkaBasedLog<K, V> {
    private static final Logger LOG = LoggerFactory.getLogger(KafkaBasedLog.class);

    private final String topic;
    private final Map<String, Object> consumerConfigs;
    private final Callback<ConsumerRecord<K, V>> consumedCallback;
    private final Time time;
    private final Runnable initializer;
    private final long loadTimeoutMs;
    private Consumer<K, V> consumer;
    private Thread thread;
    private volatile boolean stopRequested;

    /** The producer configs are accepted for the form's sake: this log only reads. */
    public KafkaBasedLog(String topic, Map<String, Object> producerConfigs, Map<String, Object> consumerConfigs,
                         Callback<ConsumerRecord<K, V>> consumedCallback, Time time, Runnable initializer,
                         long loadTimeoutMs) {
        this.topic = topic;
        this.consumerConfigs = consumerConfigs;
        this.consumedCallback = consumedCallback;
        this.time = time;
        this.initializer = initializer;
        this.loadTimeoutMs = loadTimeoutMs;
    }

    public void start() {
        if (initializer != null) {
            initializer.run();
        }
        consumer = new KafkaConsumer<>(consumerConfigs);
        long deadline = time.milliseconds() + loadTimeoutMs;
        List<PartitionInfo> partitions = consumer.partitionsFor(topic);
        while (partitions == null || partitions.isEmpty()) {
            if (time.milliseconds() >= deadline) {
                consumer.close();
                throw new ConnectException("Topic " + topic + " not found within " + loadTimeoutMs + " ms");
            }
            time.sleep(100);
            partitions = consumer.partitionsFor(topic);
        }
        List<TopicPartition> assignment = partitions.stream()
            .map(p -> new TopicPartition(p.topic(), p.partition()))
            .collect(Collectors.toList());
        consumer.assign(assignment);
        consumer.seekToBeginning(assignment);
        Map<TopicPartition, Long> endOffsets = consumer.endOffsets(assignment);
        while (endOffsets.entrySet().stream().anyMatch(e -> consumer.position(e.getKey()) < e.getValue())) {
            poll();
        }
        thread = new Thread(this::work, "KafkaBasedLog-" + topic);
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() {
        stopRequested = true;
        consumer.wakeup();
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        consumer.close();
    }

    private void work() {
        try {
            while (!stopRequested) {
                poll();
            }
        } catch (WakeupException e) {
            // stop() was called
        }
    }

    private void poll() {
        ConsumerRecords<K, V> records = consumer.poll(Duration.ofMillis(500));
        for (ConsumerRecord<K, V> record : records) {
            try {
                consumedCallback.onCompletion(null, record);
            } catch (RuntimeException e) {
                LOG.error("Error handling record at offset {} of {}", record.offset(), topic, e);
            }
        }
    }
}
