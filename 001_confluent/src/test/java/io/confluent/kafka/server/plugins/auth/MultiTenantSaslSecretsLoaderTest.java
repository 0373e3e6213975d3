/*
 * Parses secrets JSON into MultiTenantSaslSecrets with a plain Jackson ObjectMapper and checks the
 * outcome. The JSON maps each API key to an entry with user id, logical cluster id, SASL
 * mechanism, hashed secret and hash function. Most fixtures are package-visible, and the broker
 * test reuses JSON2.
 */
package io.confluent.kafka.server.plugins.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Test;

/** The secrets messages the store reads, and the rules of their parse. */
public class MultiTenantSaslSecretsLoaderTest {
    /**
     * Two entries, key1 and key2, each naming its own user and cluster.
     */
    static final String JSON1 = "{\"keys\": {"
        + "\"key1\": {\"user_id\": \"user1\", \"logical_cluster_id\": \"myCluster1\", \"sasl_mechanism\": \"PLAIN\","
        + " \"hashed_secret\": \"no hash\", \"hash_function\": \"none\"},"
        + "\"key2\": {\"user_id\": \"user2\", \"logical_cluster_id\": \"myCluster2\", \"sasl_mechanism\": \"PLAIN\","
        + " \"hashed_secret\": \"no hash\", \"hash_function\": \"none\"}}}";
    /**
     * A single entry, key3. The broker test also sends it with key3 renamed to key1.
     */
    static final String JSON2 = "{\"keys\": {"
        + "\"key3\": {\"user_id\": \"user3\", \"logical_cluster_id\": \"myCluster3\", \"sasl_mechanism\": \"PLAIN\","
        + " \"hashed_secret\": \"no hash\", \"hash_function\": \"none3\"}}}";
    /**
     * The same key3 entry as JSON2, differing only in hashed_secret.
     */
    static final String JSON3 = "{\"keys\": {"
        + "\"key3\": {\"user_id\": \"user3\", \"logical_cluster_id\": \"myCluster3\", \"sasl_mechanism\": \"PLAIN\","
        + " \"hashed_secret\": \"new hash\", \"hash_function\": \"none3\"}}}";
    /**
     * The text is cut off inside an object, so the parser reaches end of input.
     */
    static final String MALFORMED_JSON = "{\"keys\": {\"key1\": {\"user_id\": \"user1\",";
    /**
     * user_id is an explicit JSON null, not an absent field.
     */
    static final String JSON_WITH_NULL = "{\"keys\": {"
        + "\"key1\": {\"user_id\": null, \"logical_cluster_id\": \"myCluster1\", \"sasl_mechanism\": \"PLAIN\","
        + " \"hashed_secret\": \"no hash\", \"hash_function\": \"none\"}}}";
    /**
     * This lacks logical_cluster_id, hashed_secret and hash_function.
     */
    static final String JSON_WITH_MISSING_FIELDS = "{\"keys\": {"
        + "\"key1\": {\"user_id\": \"user1\", \"sasl_mechanism\": \"PLAIN\"}}}";

    private final ObjectMapper mapper = new ObjectMapper();

    @Test
    public void parsesEveryEntryByApiKey() throws Exception {
        MultiTenantSaslSecrets secrets = mapper.readValue(JSON1, MultiTenantSaslSecrets.class);
        // There is one entry per API key, and the API key is the map key.
        assertEquals(2, secrets.entries().size());
        MultiTenantSaslConfigEntry entry = secrets.entries().get("key2");
        assertEquals("user2", entry.userId());
        assertEquals("myCluster2", entry.logicalClusterId());
        // This passes only if entry equality compares values, in the order user, cluster,
        // mechanism, hashed secret, hash function, which matches the JSON fields.
        assertEquals(mapper.readValue(JSON2, MultiTenantSaslSecrets.class).entries().get("key3"),
            new MultiTenantSaslConfigEntry("user3", "myCluster3", "PLAIN", "no hash", "none3"));
    }

    @Test
    public void malformedNullOrMissingFieldsFailTheParse() {
        // "{}" has no keys object, so it must fail too. Each input is the assertion message, so a
        // failure names the JSON that parsed.
        for (String json : new String[] {MALFORMED_JSON, JSON_WITH_NULL, JSON_WITH_MISSING_FIELDS, "{}"}) {
            assertThrows(json, JsonProcessingException.class, () -> mapper.readValue(json, MultiTenantSaslSecrets.class));
        }
    }
}
