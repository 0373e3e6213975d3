/*
 * Starts REST hosts through RestHost.start with chosen extension classes and checks their HTTP
 * behaviour against a broker on the loopback address. The cluster id is read once before any test
 * and used in every URL. Each test starts its own host through the host helper and sends requests
 * with one shared HttpClient, optionally with Basic credentials, reading bodies with Jackson. The
 * tests cover cluster links, status mapping for errors and validate-only calls, and replica
 * status. They also cover authenticated cloud requests, where a registered response filter records
 * each request's context for checks after the response.
 */
package examples;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import io.confluent.kafkarest.KafkaRestConfig;
import io.confluent.kafkarest.auth.CloudKafkaRestContext;
import io.confluent.kafkarest.extension.RestResourceExtension;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Priority;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.core.Configurable;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.BeforeClass;
import org.junit.Test;

/** The REST extensions through HTTP, loaded by the REST host, against the real broker. */
public class RestExtensionsTest {
    static final String HOST = "127.0.0.1:";
    /**
     * Plain and SASL listener ports come from environment variables, defaulting to 9092 and 9094.
     */
    static final String PLAIN = HOST + System.getenv().getOrDefault("KAFKA_PORT", "9092");
    static final String SASL = HOST + System.getenv().getOrDefault("KAFKA_SASL_PORT", "9094");
    static final HttpClient HTTP = HttpClient.newHttpClient();
    static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Written while requests are handled and read by the test thread, so a thread-safe list is
     * used.
     */
    static final List<Object> CONTEXTS_AFTER_RESPONSE = new CopyOnWriteArrayList<>();
    /**
     * Set once in findCluster before the tests run.
     */
    static String clusterId;

    @BeforeClass
    public static void findCluster() throws Exception {
        Properties props = new Properties();
        props.put("bootstrap.servers", PLAIN);
        try (Admin admin = Admin.create(props)) {
            clusterId = admin.describeCluster().clusterId().get();
        }
    }

    /**
     * clientConfigs are read as key/value pairs in order, so ("a","b","c","d") puts a=b and c=d.
     * An odd count fails on the last key.
     */
    static String host(String bootstrap, String extensions, String... clientConfigs) throws Exception {
        Properties props = new Properties();
        // Port 0 gives each host a free port, so hosts started by several tests do not collide.
        props.put("port", "0");
        props.put("bootstrap.servers", bootstrap);
        props.put("extensions", extensions);
        for (int i = 0; i < clientConfigs.length; i += 2) {
            props.put(clientConfigs[i], clientConfigs[i + 1]);
        }
        HttpServer server = RestHost.start(props);
        // The returned URL ends in a slash, and tests append the cluster id to it.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/v3/clusters/";
    }

    static HttpResponse<String> call(String method, String url, String body, String user) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/json")
            .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (user != null) {
            // user is 'name:secret' text sent as base64. A null user sends no Authorization
            // header.
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8)));
        }
        return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    static JsonNode json(HttpResponse<String> response) throws Exception {
        return JSON.readTree(response.body());
    }

    @Test
    public void clusterLinksAreCreatedListedReadAndDeleted() throws Exception {
        String links = host(PLAIN, "io.confluent.kafkarest.KafkaRestResourceExtension") + clusterId + "/links";
        String a = "a-" + UUID.randomUUID();
        String b = "b-" + UUID.randomUUID();
        // Creating a link answers 204. One link names a source cluster, the other a destination
        // plus configs.
        assertEquals(204, call("POST", links + "?link_name=" + a, "{\"source_cluster_id\": \"src-a\"}", null).statusCode());
        assertEquals(204, call("POST", links + "?link_name=" + b,
            "{\"destination_cluster_id\": \"dst-b\", \"configs\": {\"link.mode\": \"SOURCE\"}}", null).statusCode());

        JsonNode list = json(call("GET", links, null, null));
        assertEquals("KafkaLinkDataList", list.get("kind").asText());
        assertTrue(list.toString(), list.toString().contains("\"link_name\":\"" + a + "\""));
        JsonNode link = json(call("GET", links + "/" + b, null, null));
        // The test expects the destination id given for b to be reported under source_cluster_id.
        assertEquals("dst-b", link.get("source_cluster_id").asText());
        // metadata.self must equal the exact URL used to read the link.
        assertEquals(links + "/" + b, link.get("metadata").get("self").asText());

        assertEquals(204, call("DELETE", links + "/" + a, null, null).statusCode());
        // After deletion, reading the same name gives 404.
        assertEquals(404, call("GET", links + "/" + a, null, null).statusCode());
    }

    @Test
    public void linkErrorsAreMappedToStatusCodes() throws Exception {
        String clusters = host(PLAIN, "io.confluent.kafkarest.KafkaRestResourceExtension");
        String links = clusters + clusterId + "/links";
        // An unknown cluster in the path gives 404 with the formatted not-found message in the
        // JSON body.
        HttpResponse<String> unknownCluster = call("GET", clusters + "no-such-cluster/links", null, null);
        assertEquals(404, unknownCluster.statusCode());
        assertEquals("Cluster no-such-cluster cannot be found.", json(unknownCluster).get("message").asText());

        String name = "dup-" + UUID.randomUUID();
        assertEquals(204, call("POST", links + "?link_name=" + name, "{\"source_cluster_id\": \"s\"}", null).statusCode());
        // Posting the same name a second time answers 409.
        assertEquals(409, call("POST", links + "?link_name=" + name, "{\"source_cluster_id\": \"s\"}", null).statusCode());
        // A body without a cluster id, a missing link_name and an empty link_name each give 400.
        assertEquals(400, call("POST", links + "?link_name=x-" + name, "{}", null).statusCode());
        assertEquals(400, call("POST", links, "{\"source_cluster_id\": \"s\"}", null).statusCode());
        assertEquals(400, call("POST", links + "?link_name=", "{\"source_cluster_id\": \"s\"}", null).statusCode());
        assertEquals(200, call("GET", links, null, null).statusCode());
        assertEquals(200, call("GET", links + "/" + name, null, null).statusCode());
        // Deleting a name that was never created gives 404.
        assertEquals(404, call("DELETE", links + "/x-" + name, null, null).statusCode());

        String dryRun = "dry-" + UUID.randomUUID();
        // validate_only=true answers 204 like a real create but stores nothing, as the following
        // 404 shows.
        assertEquals(204, call("POST", links + "?validate_only=true&link_name=" + dryRun,
            "{\"source_cluster_id\": \"s\"}", null).statusCode());
        assertEquals(404, call("GET", links + "/" + dryRun, null, null).statusCode());
        // A validate-only delete answers 204 and leaves the link readable.
        assertEquals(204, call("DELETE", links + "/" + name + "?validate_only=true", null, null).statusCode());
        assertEquals(200, call("GET", links + "/" + name, null, null).statusCode());
    }

    @Test
    public void replicaStatusOfAPartitionAndOfATopic() throws Exception {
        String topic = "status-" + UUID.randomUUID();
        Properties props = new Properties();
        props.put("bootstrap.servers", PLAIN);
        try (Admin admin = Admin.create(props);
             KafkaProducer<String, String> producer = new KafkaProducer<>(props, new StringSerializer(), new StringSerializer())) {
            // Two partitions, with one record sent to partition 1 only, so partition 1's log end
            // offset is 1.
            admin.createTopics(Collections.singleton(new NewTopic(topic, 2, (short) 1))).all().get();
            producer.send(new ProducerRecord<>(topic, 1, "k", "v")).get();
        }
        String topics = host(PLAIN, "io.confluent.kafkarest.KafkaRestResourceExtension") + clusterId + "/topics/";

        // With replication factor 1 each partition has one replica, and that replica is its
        // leader.
        JsonNode one = json(call("GET", topics + topic + "/partitions/1/replica-status", null, null)).get("data");
        assertEquals(1, one.size());
        assertEquals(1, one.get(0).get("partition_id").asInt());
        assertTrue(one.get(0).get("is_leader").asBoolean());
        assertEquals(1, one.get(0).get("log_end_offset").asLong());
        // '-' in place of a partition id asks for every partition of the topic, two here.
        assertEquals(2, json(call("GET", topics + topic + "/partitions/-/replica-status", null, null)).get("data").size());

        // An unknown topic gives 404 with a message naming the topic and cluster. A partition
        // beyond the topic's two also gives 404.
        HttpResponse<String> unknown = call("GET", topics + "no-such-topic/partitions/-/replica-status", null, null);
        assertEquals(404, unknown.statusCode());
        assertTrue(unknown.body(), unknown.body().contains("Topic no-such-topic of cluster " + clusterId));
        assertEquals(404, call("GET", topics + topic + "/partitions/5/replica-status", null, null).statusCode());
    }

    @Test
    public void cloudRequestsActAsTheirBasicAuthUser() throws Exception {
        // The client.-prefixed keys set SASL_PLAINTEXT with PLAIN for the host's broker
        // connections. ContextWatcher is loaded last, after the cloud extension.
        String cluster = host(SASL, "io.confluent.kafkarest.KafkaRestResourceExtension,"
                + "io.confluent.kafkarest.CloudKafkaRestResourceExtension," + ContextWatcher.class.getName(),
            "client.security.protocol", "SASL_PLAINTEXT", "client.sasl.mechanism", "PLAIN") + clusterId;
        // No header, a wrong password, credentials without a colon and a header that is not valid
        // base64 all give 401.
        assertEquals(401, call("GET", cluster, null, null).statusCode());
        assertEquals(401, call("GET", cluster, null, "alice:wrong").statusCode());
        assertEquals(401, call("GET", cluster, null, "no-colon").statusCode());
        assertEquals(401, HTTP.send(HttpRequest.newBuilder(URI.create(cluster)).header("Authorization", "Basic %%%").build(),
            HttpResponse.BodyHandlers.ofString()).statusCode());

        // Cleared so the count below covers only the two successful requests.
        CONTEXTS_AFTER_RESPONSE.clear();
        HttpResponse<String> ok = call("GET", cluster, null, "alice:alice-secret");
        assertEquals(200, ok.statusCode());
        assertEquals(clusterId, json(ok).get("cluster_id").asText());
        assertEquals(200, call("GET", cluster + "/links", null, "bob:bob-secret").statusCode());
        // One context is expected per successful request, each captured after its response.
        assertEquals(2, CONTEXTS_AFTER_RESPONSE.size());
        for (Object context : CONTEXTS_AFTER_RESPONSE) {
            // getAdminProperties throwing IllegalStateException shows each context was already
            // cleaned up when the watcher saw it.
            assertThrows(IllegalStateException.class, ((CloudKafkaRestContext) context)::getAdminProperties);
        }
    }

    /** Sees each request's context after the cleanup filter (response filters run by descending priority). */
    public static final class ContextWatcher implements RestResourceExtension {
        @Override
        public void register(Configurable<?> config, KafkaRestConfig kafkaRestConfig) {
            // Adds the watcher to the same application the host and other extensions configure.
            config.register(new Watcher());
        }

        @Override
        public void clean() {
        }
    }

    /**
     * Priority 1 makes it run after response filters with higher priority values.
     */
    @Priority(1)
    static final class Watcher implements ContainerResponseFilter {
        @Override
        public void filter(javax.ws.rs.container.ContainerRequestContext request,
                           javax.ws.rs.container.ContainerResponseContext response) {
            // Reads the request property the test expects to hold a CloudKafkaRestContext. A
            // request without it adds null.
            CONTEXTS_AFTER_RESPONSE.add(request.getProperty("io.confluent.kafkarest.auth.context"));
        }
    }
}
