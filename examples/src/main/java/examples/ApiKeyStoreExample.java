/*
 * Runs the API-key secrets store against a running Kafka broker. It creates a fresh one-partition
 * topic and registers a broker session whose callback prints each credential it is asked to close.
 * It then configures and starts the store on that topic. Secret records for two keys are produced,
 * each with an 8-byte sequence-id header, and the store's view is printed. A null-valued record
 * for one key follows, and the view is printed again.
 */
package examples;

import io.confluent.kafka.server.plugins.auth.MultiTenantSaslSecrets;
import io.confluent.kafka.server.plugins.auth.MultiTenantSaslSecretsStore;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import kafka.server.BrokerSession;
import kafka.server.KafkaConfig;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;

/** Playing the broker's part: the API-key store follows records on its topic. */
public class ApiKeyStoreExample {
    /**
     * The broker is on the loopback address, at the port in KAFKA_PORT or 9092.
     */
    static final String BOOTSTRAP = "127.0.0.1:" + System.getenv().getOrDefault("KAFKA_PORT", "9092");

    public static void main(String[] args) throws Exception {
        // A random suffix gives each run an empty topic, so the store only sees this run's
        // records.
        String topic = "api-keys-" + UUID.randomUUID();
        Properties props = new Properties();
        props.put("bootstrap.servers", BOOTSTRAP);
        try (Admin admin = Admin.create(props)) {
            admin.createTopics(Collections.singleton(new NewTopic(topic, 1, (short) 1))).all().get();
        }

        Map<String, Object> brokerConfig = new HashMap<>();
        brokerConfig.put("confluent.cdc.api.keys.topic", topic);
        brokerConfig.put("confluent.cdc.api.keys.load.timeout.ms", 30_000L);
        // This session id is the one passed to store.close at the end.
        brokerConfig.put(KafkaConfig.BROKER_SESSION_UUID_PROP, "session-1");
        brokerConfig.put(KafkaConfig.CLOSE_CONNECTIONS_ON_CREDENTIAL_DELETE_PROP, true);
        brokerConfig.put(KafkaConfig.BrokerIdProp(), 1);
        BrokerSession.addSession(new KafkaConfig(brokerConfig),
            credential -> System.out.println("broker closes connections of " + credential));

        Map<String, Object> clientConfigs = new HashMap<>();
        clientConfigs.put("bootstrap.servers", BOOTSTRAP);
        // The constructor receives only the bootstrap address. The topic, load timeout and session
        // settings reach the store through configure with the same map the broker session was
        // built from.
        MultiTenantSaslSecretsStore store = new MultiTenantSaslSecretsStore(clientConfigs);
        store.configure(brokerConfig);
        store.start();
        try (KafkaProducer<String, String> producer =
                 new KafkaProducer<>(props, new StringSerializer(), new StringSerializer())) {
            send(producer, topic, "key1", secret("key1", "alice"), 1);
            send(producer, topic, "key2", secret("key2", "bob"), 1);
            print(store);
            // A null value is a tombstone for key1, sent with sequence id 2, above its earlier
            // record's 1.
            send(producer, topic, "key1", null, 2);
            print(store);
        }
        store.close("session-1");
    }

    /**
     * Builds the JSON value for one key, with a user id, a logical cluster and a secret formed
     * from the user name. For key1 and alice, hashed_secret becomes alice-secret.
     */
    static String secret(String key, String user) {
        return "{\"keys\": {\"" + key + "\": {\"user_id\": \"" + user + "\", \"logical_cluster_id\": \"lkc-1\","
            + " \"sasl_mechanism\": \"PLAIN\", \"hashed_secret\": \"" + user + "-secret\", \"hash_function\": \"none\"}}}";
    }

    static void send(KafkaProducer<String, String> producer, String topic, String key, String value, long seq)
        throws Exception {
        ProducerRecord<String, String> record = new ProducerRecord<>(topic, key, value);
        // ByteBuffer writes big-endian, so sequence id 1 becomes seven zero bytes followed by 1.
        record.headers().add(MultiTenantSaslSecretsStore.SEQUENCE_ID_KEY, ByteBuffer.allocate(8).putLong(seq).array());
        // Waiting on the send means the record is acknowledged before the next step.
        producer.send(record).get();
        System.out.println("sent " + key + " (sequence id " + seq + ")" + (value == null ? ": tombstone" : ""));
    }

    static void print(MultiTenantSaslSecretsStore store) throws InterruptedException {
        // A fixed 1.5-second pause gives the store time to consume the sent records before load()
        // is read.
        Thread.sleep(1500);
        MultiTenantSaslSecrets secrets = store.load();
        secrets.entries().forEach((key, entry) -> System.out.println(
            "  load(): " + key + " -> user " + entry.userId() + ", cluster " + entry.logicalClusterId()));
        // The key set shows which keys remain after the tombstone.
        System.out.println("  load() holds " + secrets.entries().keySet());
    }
}
