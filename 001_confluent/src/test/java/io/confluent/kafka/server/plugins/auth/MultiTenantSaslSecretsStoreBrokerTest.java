/*
 * Runs the secrets store against a live broker on 127.0.0.1. The test creates a fresh topic,
 * registers a broker session whose callback collects deleted credentials, then seeds key1 and key3
 * with sequence 1. The store is configured and started; configuring registers it under the session
 * UUID. A tombstone for key3 must then remove the entry and fire exactly one deletion callback.
 * Closing must unregister the store and stop its topic-named thread. The missing-topic case checks
 * that a failed start still leaves close able to unregister.
 */
package io.confluent.kafka.server.plugins.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import kafka.server.BrokerSession;
import kafka.server.KafkaConfig;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.errors.MissingSourceTopicException;
import org.apache.kafka.common.network.PublicCredential;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.Test;

/** Against the real broker: the store follows the API-keys topic. */
public class MultiTenantSaslSecretsStoreBrokerTest {
    /**
     * The port comes from KAFKA_PORT, defaulting to 9092 when that variable is unset.
     */
    static final String BOOTSTRAP = "127.0.0.1:" + System.getenv().getOrDefault("KAFKA_PORT", "9092");

    /**
     * The session UUID ties the store to the getInstance registry. Closing connections on
     * credential delete is enabled, and the tombstone step expects a deletion callback.
     */
    private static Map<String, Object> brokerConfig(String topic, String sessionUuid, long timeoutMs) {
        Map<String, Object> config = new HashMap<>();
        config.put("confluent.cdc.api.keys.topic", topic);
        config.put("confluent.cdc.api.keys.load.timeout.ms", timeoutMs);
        config.put(KafkaConfig.BROKER_SESSION_UUID_PROP, sessionUuid);
        config.put(KafkaConfig.CLOSE_CONNECTIONS_ON_CREDENTIAL_DELETE_PROP, true);
        config.put(KafkaConfig.BrokerIdProp(), 1);
        return config;
    }

    /**
     * The sequence id travels as an 8-byte header in ByteBuffer's default big-endian order.
     * Sequence 2, for example, is seven zero bytes followed by 0x02.
     */
    private static ProducerRecord<String, String> record(String topic, String key, String value, long seq) {
        ProducerRecord<String, String> record = new ProducerRecord<>(topic, key, value);
        record.headers().add(MultiTenantSaslSecretsStore.SEQUENCE_ID_KEY, ByteBuffer.allocate(8).putLong(seq).array());
        return record;
    }

    @Test
    public void storeLoadsKeysFromTheTopicAndFollowsTombstones() throws Exception {
        // Random names keep reruns from seeing records or sessions left by earlier runs.
        String topic = "api-keys-" + UUID.randomUUID();
        String sessionUuid = UUID.randomUUID().toString();
        Properties clientProps = new Properties();
        clientProps.put("bootstrap.servers", BOOTSTRAP);
        try (Admin admin = Admin.create(clientProps)) {
            // The topic has one partition and replication factor 1. Calling get() waits until the
            // topic exists, before anything is produced.
            admin.createTopics(Collections.singleton(new NewTopic(topic, 1, (short) 1))).all().get();
        }
        Map<String, Object> brokerConfig = brokerConfig(topic, sessionUuid, 30_000L);
        // Synchronized, so the callback's adds and the test's reads do not race if they run on
        // different threads.
        List<PublicCredential> deleted = Collections.synchronizedList(new ArrayList<>());
        BrokerSession.addSession(new KafkaConfig(brokerConfig), deleted::add);

        try (KafkaProducer<String, String> producer =
                 new KafkaProducer<>(clientProps, new StringSerializer(), new StringSerializer())) {
            // Renaming key3 to key1 inside JSON2 makes the inner entry key match the record key.
            // Each get() waits for the broker's ack, so both records exist before start.
            producer.send(record(topic, "key1", MultiTenantSaslSecretsLoaderTest.JSON2.replace("key3", "key1"), 1)).get();
            producer.send(record(topic, "key3", MultiTenantSaslSecretsLoaderTest.JSON2, 1)).get();

            Map<String, Object> clientConfigs = new HashMap<>();
            clientConfigs.put("bootstrap.servers", BOOTSTRAP);
            MultiTenantSaslSecretsStore store = new MultiTenantSaslSecretsStore(clientConfigs);
            store.configure(brokerConfig);
            // The store is already registered after configure, before start is called.
            assertSame(store, MultiTenantSaslSecretsStore.getInstance(sessionUuid));
            store.start();
            store.configure(brokerConfig);
            // Two entries are expected: key1 and key3.
            assertEquals(2, store.load().entries().size());
            assertEquals("user3", store.load().entries().get("key3").userId());

            // A null value is a tombstone. Its sequence 2 is higher than the 1 both seed records
            // carry.
            producer.send(record(topic, "key3", null, 2)).get();
            // This waits up to 100 polls of 100 ms, about 10 s, for key3 to disappear.
            for (int i = 0; i < 100 && store.load().entries().containsKey("key3"); i++) {
                Thread.sleep(100);
            }
            // Exactly one credential must be reported: key3 under PLAIN. key1 stays untouched.
            assertEquals(Collections.singletonList(PublicCredential.saslCredential("key3", "PLAIN")), deleted);
            assertEquals(Collections.singleton("key1"), store.load().entries().keySet());

            store.close(sessionUuid);
            assertNull(MultiTenantSaslSecretsStore.getInstance(sessionUuid));
            // The assertion expects the store's thread name to end with the topic, so no such
            // thread may be left alive after close.
            assertTrue(Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().endsWith(topic)));
        }
    }

    @Test
    public void startFailsWhenTheTopicIsMissing() {
        Map<String, Object> clientConfigs = new HashMap<>();
        clientConfigs.put("bootstrap.servers", BOOTSTRAP);
        String sessionUuid = UUID.randomUUID().toString();
        MultiTenantSaslSecretsStore store = new MultiTenantSaslSecretsStore(clientConfigs);
        store.configure(brokerConfig("missing-" + UUID.randomUUID(), sessionUuid, 1_000L));
        assertThrows(MissingSourceTopicException.class, store::start);
        store.close(sessionUuid);
        assertNull(MultiTenantSaslSecretsStore.getInstance(sessionUuid));
    }
}
