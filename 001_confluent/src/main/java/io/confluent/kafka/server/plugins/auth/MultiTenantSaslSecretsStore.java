/*
 * Keeps an in-memory, per-key merged set of SASL API-key secrets built from the records of one
 * topic, read through a KafkaBasedLog. configure reads the session UUID, topic name and load
 * timeout, registers the instance in a static map keyed by broker session, and builds the log.
 * start then starts the log, whose callback hands each record to read. read pulls the sequence id
 * from a header and passes it on to updateSecrets. updateSecrets drops stale ids per key, then
 * merges the parsed entries or, for a null value, removes the key and asks the broker session to
 * delete the credential; load returns the current snapshot. configure must run before start, since
 * secretsLog is only assigned there.
 */
package io.confluent.kafka.server.plugins.auth;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.confluent.kafka.multitenant.utils.Utils;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import kafka.server.BrokerSession;
import kafka.server.KafkaConfig;

import org.apache.kafka.clients.CommonClientConfigs;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.common.config.internals.ConfluentConfigs;
import org.apache.kafka.common.errors.MissingSourceTopicException;
import org.apache.kafka.common.header.Header;
import org.apache.kafka.common.network.PublicCredential;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.util.Callback;
import org.apache.kafka.connect.util.KafkaBasedLog;
import org.apache.kafka.server.multitenant.MultiTenantSecretsStore;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An implementation of {@link MultiTenantSecretsStore} that keeps API keys in a local copy of a topic, as defined by
 * the configuration "confluent.cdc.api.keys.topic". Once started, this class consumes the given topic and keeps the
 * most recent version of the {@link MultiTenantSaslSecrets} from the topic in memory. {@link #load()} will then return
 * these secrets.
 */
public class MultiTenantSaslSecretsStore implements MultiTenantSecretsStore {
    /**
     * Registry of one store per broker session UUID; every access synchronizes on the map itself,
     * across all instances.
     */
    private static final Map<String, MultiTenantSaslSecretsStore> INSTANCES = new HashMap<>();

    private static final Logger LOG = LoggerFactory.getLogger(MultiTenantSaslSecretsStore.class);

    /**
     * Header name whose value holds the record's sequence id as an 8-byte big-endian long.
     */
    public static final String SEQUENCE_ID_KEY = "_sequence_id";

    private final ObjectMapper objectMapper;
    private String sessionUuid;
    private String topicName;
    private Long topicLoadTimeoutMs;
    private final Map<String, ?> baseClientProperties;
    private KafkaBasedLog<String, String> secretsLog;
    /**
     * Current merged snapshot, null until the first accepted non-null record. Each change assigns
     * a new object rather than mutating the old one, so a snapshot already returned by load is not
     * altered here.
     */
    private MultiTenantSaslSecrets secrets;
    /**
     * Lets start run the log only once and lets close stop it only if it was started.
     */
    private AtomicBoolean started;
    // Note: Package protected for unittests
    Map<String, Long> lastSequenceId;

    /**
     * Create a MultiTenantSaslSecretsStore.
     * @param clientConfigs The configs that will be used for the KafkaConsumer.
     */
    public MultiTenantSaslSecretsStore(Map<String, Object> clientConfigs) {
        LOG.info("Creating MultiTenantSaslSecretsStore");
        objectMapper = new ObjectMapper();

        // Kept by reference; getConsumerConfig copies it before filtering, so the caller's map is
        // not modified there.
        baseClientProperties = clientConfigs;
        started = new AtomicBoolean(false);
        lastSequenceId = new HashMap<>();
    }

    @Override
    public void configure(Map<String, ?> config) {
        // These run before the lock, so a missing topic or timeout config throws before anything
        // is registered.
        sessionUuid = Utils.getBrokerSessionUuid(config);
        topicName = getTopicName(config);
        topicLoadTimeoutMs = getTopicLoadTimeout(config);

        // Since INSTANCES is static, only one instance is allowed to be configured per broker session.
        synchronized (INSTANCES) {
            MultiTenantSaslSecretsStore instance = INSTANCES.get(sessionUuid);
            if (instance != null) {
                if (this != instance) {
                    throw new UnsupportedOperationException("MultiTenantSaslSecretsStore instance already exists for broker session "
                        + sessionUuid);
                } else {
                    LOG.info("Skipping configuring this instance (broker session {}): Already configured.", sessionUuid);
                    return;
                }
            }
            // Made only past the check, so the registered store configured again keeps its
            // running log.
            secretsLog = createKafkaBasedLog(config);
            // Registered only after the log is built, so a failure while creating it leaves no
            // entry for this session.
            INSTANCES.put(sessionUuid, this);
        }
        LOG.info("Configured MultiTenantSaslSecretsStore instance (broker session {})", sessionUuid);
    }

    /**
     * Only called from unittests
     * @param secretsLog the mocked KafkaBasedLog
     */
    void configure(KafkaBasedLog<String, String> secretsLog) {
        // Test hook: it skips registration and leaves sessionUuid null, so deleteCredential only
        // logs unless a test sets the field.
        LOG.warn("configure(KafkaBasedLog<>) called, shouldn't happen outside tests (Ignore if this is a unittest.)");
        this.topicName = "unused_var-secretsLog-passed-into-ctor";  // Shouldn't matter
        this.topicLoadTimeoutMs = ConfluentConfigs.CDC_TOPIC_LOAD_TIMEOUT_MS_DEFAULT; // Shouldn't matter
        this.secretsLog = secretsLog;
    }

    private KafkaBasedLog<String, String> createKafkaBasedLog(Map<String, ?> config) {
        // Starts from the filtered broker client configs, then forces the settings below
        // regardless of what the caller passed.
        Map<String, Object> consumerProps = getConsumerConfig(config);

        // Stops the consumer from creating the topic, so a missing topic is left for start to
        // report.
        consumerProps.put(ConsumerConfig.ALLOW_AUTO_CREATE_TOPICS_CONFIG, false);
        consumerProps.put(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class.getName());
        consumerProps.put(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class.getName());

        // Every consumed record or consumer error reaches ConsumeCallback.
        return new KafkaBasedLog<>(topicName, null, consumerProps,
            new ConsumeCallback(), Time.SYSTEM, null, topicLoadTimeoutMs);
    }

    /**
     * compareAndSet makes repeated or concurrent calls start the log once. On ConnectException the
     * flag is reset so a later call can retry, and the failure is rethrown as
     * MissingSourceTopicException.
     */
    public void start() {
        if (started.compareAndSet(false, true)) {
            try {
                secretsLog.start();
                LOG.info("Started MultiTenantSaslSecretsStore from topic: {}", topicName);
            } catch (ConnectException e) {
                started.set(false);
                // Uses the cause's message when there is one, else an empty string.
                String cause = e.getCause() == null ? "" : e.getCause().getMessage();
                LOG.debug("Source topic not found: {}", cause);
                throw new MissingSourceTopicException("Could not find source topic", e);
            }
        }
    }

    @Override
    public void close(String brokerSessionUuid) {
        LOG.info("Closing Multi-tenant Sasl Secrets Store from topic: {}", topicName);
        boolean shouldStop = false;

        // Deregistration happens under the lock, but stopping the log happens after it is
        // released.
        synchronized (INSTANCES) {
            MultiTenantSaslSecretsStore instance = INSTANCES.get(brokerSessionUuid);
            // Identity check, so closing a different object with the same session UUID leaves the
            // registered one in place.
            if (instance == this) {
                INSTANCES.remove(brokerSessionUuid);
                shouldStop = true;
                LOG.info("Removed instance for broker session {}", brokerSessionUuid);
            } else if (instance != null) {
                LOG.info("Closing instance that doesn't match the instance in the static map with the same " +
                    "broker session {} will not remove that instance from the map.", brokerSessionUuid);
            }
        }

        // Stops the log only for the registered instance that was actually started; an unstarted
        // registered instance is just removed from the map.
        if (shouldStop && started.compareAndSet(true, false)) {
            secretsLog.stop();
        }
    }

    /**
     * Synchronized with updateSecrets so callers see the latest assigned snapshot. Returns null
     * until a non-null record has been accepted.
     */
    public synchronized MultiTenantSaslSecrets load() {
        return secrets;
    }

    private class ConsumeCallback implements Callback<ConsumerRecord<String, String>> {

        @Override
        public void onCompletion(Throwable error, ConsumerRecord<String, String> result) {
            // A consumer error is logged and nothing is applied; no sequence id is recorded for
            // it.
            if (error != null) {
                LOG.error("Unexpected error in consumer callback for MultiTenantSaslSecretsStore: ", error);
                return;
            }
            read(result);
        }

    }

    /**
     * Note: Package-protected for unittests
     * @param record the ConsumerRecord
     */
    void read(ConsumerRecord<String, String> record) {
        // A record without a key is dropped before any sequence tracking, so it leaves no trace in
        // lastSequenceId.
        String key = record.key();
        if (key == null) {
            LOG.error("Missing key in record!");
            return;
        }

        // If several headers share this name, only the last one counts.
        Header header = record.headers().lastHeader(SEQUENCE_ID_KEY);
        if (header == null) {
            LOG.error("Header {} not found in record headers.", SEQUENCE_ID_KEY);
            return;
        }

        // getLong reads the first 8 bytes big-endian, e.g. seven zero bytes followed by 01 give id
        // 1. A value shorter than 8 bytes makes getLong throw BufferUnderflowException.
        byte[] sequenceBytes = header.value();
        // Get long from byte array using ByteBuffer
        long currSeqId = ByteBuffer.wrap(sequenceBytes).getLong();
        updateSecrets(record.key(), record.value(), currSeqId);
        LOG.info("Finished reading record with sequence id: {}", currSeqId);
    }

    /**
     * a valid entry will have all its key names be equal to current key
     * @param key the key to verify with
     * @param entries the entries of the secretsMsg
     * @return true if entries have a single key that's equal to the passed-in key
     */
    boolean validateEntries(String key, Map<String, MultiTenantSaslConfigEntry> entries) {
        // Example: key "key3" with entries {"key3": ...} passes; an entry named "key4", or two
        // entries, fails.
        return entries.size() == 1 && entries.keySet().stream().allMatch(k -> k.equals(key));
    }

    /**
     * Sequence ids are tracked separately per key. A record for one key never blocks another key,
     * even with a lower id.
     */
    private synchronized void updateSecrets(String key, String secretsMsg, long currSeqId) {
        // Ignore messages older than what we've seen already
        Long prevSeqId = lastSequenceId.get(key);
        // Equal ids are also dropped, so a replayed record is ignored. Example: last seen 123,
        // incoming 122 or 123 returns here, before the try, so the finally block does not run.
        if (prevSeqId != null && prevSeqId >= currSeqId) {
            LOG.warn("Ignoring older message for key {} with sequence id: {} (last seen id is {})", key, currSeqId,
                    prevSeqId);
            return;
        }
        try {
            if (secretsMsg != null) {
                LOG.info("Updating api keys for {} from topic (sequence id: {})", key, currSeqId);
                MultiTenantSaslSecrets parsed = objectMapper.readValue(secretsMsg, MultiTenantSaslSecrets.class);
                // This ConfigException is caught below and wrapped in another ConfigException, so
                // callers see the wrapped form.
                if (!validateEntries(key, parsed.entries())) {
                    throw new ConfigException("Message is invalid. Sequence id: " + currSeqId);
                }
                // Entries from the message overwrite the same key, and every other key already
                // held is kept.
                if (secrets != null) {
                    Map<String, MultiTenantSaslConfigEntry> mergedEntries = new HashMap<>(secrets.entries());
                    mergedEntries.putAll(parsed.entries());
                    secrets = new MultiTenantSaslSecrets(mergedEntries);
                } else {
                    secrets = parsed;
                }
            } else {
                LOG.info("null value for key {}, deleting from key store (sequence id: {})", key, currSeqId);
                // With no snapshot yet there is nothing to remove, and deleteCredential is not
                // called. With a snapshot, it is called even if the key was never present.
                if (secrets != null) {
                    HashMap<String, MultiTenantSaslConfigEntry> mergedEntries = new HashMap<>(secrets.entries());
                    mergedEntries.remove(key);
                    deleteCredential(key);
                    secrets = new MultiTenantSaslSecrets(mergedEntries);
                }
            }
        } catch (Exception e) {
            // Any failure, parsing or validation, propagates out of read and the consumer
            // callback, and the snapshot stays unchanged.
            throw new ConfigException("Error parsing message with sequence id: " + currSeqId, e);
        } finally {
            // The id is recorded even when parsing fails. A bad message therefore still advances
            // the key, and later records with the same or lower id are ignored.
            lastSequenceId.put(key, currSeqId);
        }
    }

    synchronized void deleteCredential(String deletedKey) {
        // Without a session UUID or a live session, the deletion is only logged.
        BrokerSession session = sessionUuid != null ? BrokerSession.session(sessionUuid) : null;
        if (session != null) {
            LOG.info("Deleting API key {} for broker session {}", deletedKey, sessionUuid);
            // The credential is identified by the key; the mechanism is always given as PLAIN.
            session.handleCredentialDelete(PublicCredential.saslCredential(deletedKey, "PLAIN"));
        } else {
            LOG.warn("Ignoring deleted API key {} because broker session {} is not available.", deletedKey, sessionUuid);
        }
    }

    /**
     * Returns null when no store is registered for that session.
     */
    public static MultiTenantSaslSecretsStore getInstance(String brokerSessionUuid) {
        synchronized (INSTANCES) {
            return INSTANCES.get(brokerSessionUuid);
        }
    }

    private Map<String, Object> getConsumerConfig(Map<String, ?> config) {
        // Only consumer config names survive, minus metric reporters.
        Set<String> configNames = new HashSet<>(ConsumerConfig.configNames());
        // metric.reporters are not passed on to the consumer
        configNames.remove(CommonClientConfigs.METRIC_REPORTER_CLASSES_CONFIG);

        Map<String, Object> clientConfigs = new HashMap<>(baseClientProperties);
        clientConfigs.keySet().retainAll(configNames);
        // The client id joins topic name, consumer client type and broker id with hyphens; a
        // missing broker id is rendered as "null".
        clientConfigs.put(CommonClientConfigs.CLIENT_ID_CONFIG,
            String.format("%s-%s-%s", this.topicName, ConfluentConfigs.ClientType.CONSUMER, config.get(KafkaConfig.BrokerIdProp())));
        // Use bootstrap.servers from baseClientProperties
        clientConfigs.put(CommonClientConfigs.BOOTSTRAP_SERVERS_CONFIG, baseClientProperties.get(CommonClientConfigs.BOOTSTRAP_SERVERS_CONFIG));
        return clientConfigs;
    }

    private String getTopicName(Map<String, ?> config) {
        // The value must be a String or the cast throws ClassCastException. Null and empty both
        // fall through to the exception.
        String topicFromConfig = (String) config.get("confluent.cdc.api.keys.topic");
        if (topicFromConfig != null && !topicFromConfig.isEmpty()) {
            return topicFromConfig;
        }
        throw new ConfigException("Missing value of config: confluent.cdc.api.keys.topic");
    }

    private Long getTopicLoadTimeout(Map<String, ?> config) {
        // Must be a Long; an Integer value throws ClassCastException. Zero or negative values are
        // rejected like a missing one.
        Long topicLoadTimeoutMs = (Long) config.get("confluent.cdc.api.keys.load.timeout.ms");
        if (topicLoadTimeoutMs != null && topicLoadTimeoutMs > 0) {
            return topicLoadTimeoutMs;
        }
        throw new ConfigException("Missing value of config: confluent.cdc.api.keys.load.timeout.ms");
    }

}
