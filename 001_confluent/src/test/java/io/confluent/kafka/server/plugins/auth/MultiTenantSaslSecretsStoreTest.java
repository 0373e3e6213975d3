/*
 * Unit tests drive the store directly. Each test builds a fresh store bound to a mock
 * KafkaBasedLog through the package-private configure, starts it, and feeds hand-built
 * ConsumerRecords through read. The assertions check lastSequenceId and load(). Records carry the
 * sequence id as an 8-byte header built by longToBytes, matching how read decodes it. The deletion
 * tests register a BrokerSession and set sessionUuid reflectively, so deleteCredential reaches a
 * collecting callback.
 */
package io.confluent.kafka.server.plugins.auth;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import kafka.server.BrokerSession;
import kafka.server.KafkaConfig;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.common.header.Header;
import org.apache.kafka.common.header.internals.RecordHeader;
import org.apache.kafka.common.header.internals.RecordHeaders;
import org.apache.kafka.common.network.PublicCredential;
import org.apache.kafka.common.record.TimestampType;
import org.apache.kafka.connect.util.KafkaBasedLog;
import org.apache.kafka.test.TestUtils;
import org.easymock.EasyMock;
import org.easymock.EasyMockRunner;
import org.easymock.Mock;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mockito;

import static org.easymock.EasyMock.expectLastCall;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

@RunWith(EasyMockRunner.class)
public class MultiTenantSaslSecretsStoreTest {
    /**
     * Used only as the records' topic; read never checks it.
     */
    private static final String TOPIC = "confluent.cdc.api.keys.topic";

    private static final String HEADER_KEY = "_sequence_id";
    static final String JSON1 = MultiTenantSaslSecretsLoaderTest.JSON1;
    static final String JSON2 = MultiTenantSaslSecretsLoaderTest.JSON2;
    /**
     * The one entry name in JSON2, as testLoad confirms by looking it up in entries().
     */
    static final String JSON2_KEY = "key3";
    static final String JSON3 = MultiTenantSaslSecretsLoaderTest.JSON3;
    static final String MALFORMED_JSON = MultiTenantSaslSecretsLoaderTest.MALFORMED_JSON;
    static final String JSON_WITH_NULL = MultiTenantSaslSecretsLoaderTest.JSON_WITH_NULL;
    static final String JSON_WITH_MISSING_FIELDS = MultiTenantSaslSecretsLoaderTest.JSON_WITH_MISSING_FIELDS;
    private MultiTenantSaslSecretsStore store;

    @Mock
    private KafkaBasedLog<String, String> secretsLog;

    @Before
    public void setUp() throws Exception {
        // setUp assigns a fresh mock for every test. It stays in record state unless setupMockLoad
        // replays it, so in other tests the start() call from store.start() is merely recorded.
        secretsLog = EasyMock.createMock(KafkaBasedLog.class);
        store = new MultiTenantSaslSecretsStore(new HashMap<>());
        // Uses the test-only configure, so the store is not registered and sessionUuid is null.
        store.configure(secretsLog);
    }

    @Test
    public void testRead() {
        store.start();
        assertNotNull(store.lastSequenceId);
        long seqId1 = 1L;
        ConsumerRecord<String, String> record = createConsumerRecord(seqId1, JSON2_KEY, JSON2);

        assertEquals(0, store.lastSequenceId.size());
        store.read(record);
        assertEquals(seqId1, store.lastSequenceId.get(JSON2_KEY).longValue());
        assertEquals(1, store.load().entries().size());
        assertEquals(true, store.load().entries().containsKey(JSON2_KEY));

        long seqId2 = seqId1 + 1;
        record = createConsumerRecord(seqId2, JSON2_KEY, JSON3);
        assertNotEquals(0, store.lastSequenceId.size());
        store.read(record);
        assertEquals(seqId2, store.lastSequenceId.get(JSON2_KEY).longValue());
        assertEquals(1, store.load().entries().size());
        assertEquals(true, store.load().entries().containsKey(JSON2_KEY));

        record = createConsumerRecord(seqId2 + 1, JSON2_KEY, null);
        store.read(record);
        assertEquals(seqId2 + 1, store.lastSequenceId.get(JSON2_KEY).longValue());
        // After deletion the snapshot is an empty map, not null, because a snapshot already
        // existed.
        assertEquals(0, store.load().entries().size());
        assertEquals(false, store.load().entries().containsKey(JSON2_KEY));
    }

    @Test
    public void testInvalidEntries() {
        store.start();
        assertNotNull(store.lastSequenceId);
        long seqId = 1L;
        ConsumerRecord<String, String> record = createConsumerRecord(seqId, "notkey3", JSON2);
        assertEquals(0, store.lastSequenceId.size());
        assertThrows(ConfigException.class, () -> store.read(record));
        assertEquals(null, store.load());

        ConsumerRecord<String, String> record2 = createConsumerRecord(++seqId, "dontcare", JSON1);
        // Size is 1 because the failed record's id was recorded in updateSecrets' finally block.
        assertEquals(1, store.lastSequenceId.size());
        // Re-reading id 1 returns silently, since 1 >= 1 marks it as stale.
        store.read(record);
        // JSON1 fails validation under key "dontcare", so the snapshot is still null.
        assertThrows(ConfigException.class, () -> store.read(record2));
        assertEquals(null, store.load());
    }

    @Test
    public void testReadRecordWithMissingHeader() {
        String key = "dontcare";
        store.start();
        assertNotNull(store.lastSequenceId);

        // No headers
        ConsumerRecord<String, String> record = new ConsumerRecord<>(TOPIC, 0, 0, key, JSON1);
        assertEquals(0, store.lastSequenceId.size());
        store.read(record);
        assertEquals(0, store.lastSequenceId.size());

        // No header with sequence id
        record = createConsumerRecord(123, "invalid-header-key", key, JSON1);
        store.read(record);
        assertEquals(0, store.lastSequenceId.size());
    }

    @Test
    public void testRecordMessageInvalid() {
        String key = "dontcare";
        store.start();
        assertEquals(0, store.lastSequenceId.size());
        MultiTenantSaslSecrets startSecrets = store.load();

        ConsumerRecord<String, String> record1 = createConsumerRecord(123, key, "invalid-msg");
        assertThrows(ConfigException.class, () -> store.read(record1));
        assertEquals(123, store.lastSequenceId.get(key).longValue());
        assertEquals(startSecrets, store.load());

        ConsumerRecord<String, String> record2 = createConsumerRecord(124, key, MALFORMED_JSON);
        assertThrows(ConfigException.class, () -> store.read(record2));
        assertEquals(124, store.lastSequenceId.get(key).longValue());
        assertEquals(startSecrets, store.load());

        ConsumerRecord<String, String> record3 = createConsumerRecord(125, key, JSON_WITH_NULL);
        assertThrows(ConfigException.class, () -> store.read(record3));
        assertEquals(125, store.lastSequenceId.get(key).longValue());
        assertEquals(startSecrets, store.load());

        ConsumerRecord<String, String> record4 = createConsumerRecord(126, key, JSON_WITH_MISSING_FIELDS);
        assertThrows(ConfigException.class, () -> store.read(record4));
        assertEquals(126, store.lastSequenceId.get(key).longValue());
        assertEquals(startSecrets, store.load());
    }

    @Test
    public void testLoad() {
        setupMockLoad();

        store.start();

        long seqId = 123L;
        ConsumerRecord<String, String> record = createConsumerRecord(seqId, JSON2_KEY, JSON2);
        assertEquals(0, store.lastSequenceId.size());
        store.read(record);
        assertEquals(seqId, store.lastSequenceId.get(JSON2_KEY).longValue());

        MultiTenantSaslSecrets secrets1 = store.load();
        MultiTenantSaslConfigEntry entry = secrets1.entries().get(JSON2_KEY);
        assertNotNull(entry);
        assertEquals("user3", entry.userId());
        assertEquals("myCluster3", entry.logicalClusterId());
        assertEquals("PLAIN", entry.saslMechanism());
        assertEquals("no hash", entry.hashedSecret());
        assertEquals("none3", entry.hashFunction());

        EasyMock.verify(secretsLog);
    }

    @Test
    public void testIgnoreOldMessage() {
        setupMockLoad();

        store.start();

        long seqId1 = 123L;
        ConsumerRecord<String, String> record = createConsumerRecord(seqId1, JSON2_KEY, JSON2);
        assertEquals(0, store.lastSequenceId.size());
        store.read(record);
        assertEquals(seqId1, store.lastSequenceId.get(JSON2_KEY).longValue());
        MultiTenantSaslSecrets secrets1 = store.load();

        long seqId2 = seqId1 - 1;
        record = createConsumerRecord(seqId2, JSON2_KEY, JSON3);
        assertEquals(seqId1, store.lastSequenceId.get(JSON2_KEY).longValue());
        store.read(record);
        assertEquals(seqId1, store.lastSequenceId.get(JSON2_KEY).longValue());
        MultiTenantSaslSecrets secrets2 = store.load();

        assertEquals(secrets1, secrets2);

        // A message for a different key is accepted even with an older sequence id
        String otherKey = "notkey3";
        // replaceAll renames the entry to match otherKey, so the record passes validation.
        record = createConsumerRecord(seqId2, otherKey, JSON2.replaceAll(JSON2_KEY, otherKey));
        store.read(record);
        assertEquals(seqId2, store.lastSequenceId.get(otherKey).longValue());
        secrets2 = store.load();

        // These two should now be different
        assertNotEquals(secrets1, secrets2);

        EasyMock.verify(secretsLog);
    }

    @Test
    public void testApiKeyDeleteWithConnectionTerminationEnabled() throws Exception {
        verifyApiKeyDelete(true);
    }

    @Test
    public void testApiKeyDeleteWithConnectionTerminationDisabled() throws Exception {
        verifyApiKeyDelete(false);
    }

    /**
     * Only a null-value record triggers deleteCredential; updates do not. The assertions expect
     * the collecting callback to receive the PLAIN credential only when
     * closeConnectionsOnCredentialDelete is true.
     */
    private void verifyApiKeyDelete(boolean closeConnectionsOnCredentialDelete) throws Exception {
        String sessionUuid = "1";
        Set<PublicCredential> deletedCredentials = new HashSet<>();
        KafkaConfig config = Mockito.mock(KafkaConfig.class);
        Mockito.when(config.brokerSessionUuid()).thenReturn(sessionUuid);
        Mockito.when(config.closeConnectionsOnCredentialDelete())
            .thenReturn(closeConnectionsOnCredentialDelete);
        // Registers a session under UUID "1" whose callback collects the deleted credentials into
        // the set.
        BrokerSession.addSession(config, deletedCredentials::add);
        // Set reflectively because the test-only configure leaves sessionUuid null.
        TestUtils.setFieldValue(store, "sessionUuid", sessionUuid);

        store.start();
        assertNotNull(store.lastSequenceId);
        long seqId = 1L;
        // Post-increment yields ids 1, 2 and 3 for the three records, so none is ignored as stale.
        long recordSeqId = seqId++;
        ConsumerRecord<String, String> record = createConsumerRecord(recordSeqId, JSON2_KEY, JSON2);
        store.read(record);
        assertTrue(store.load().entries().containsKey(JSON2_KEY));
        assertEquals(Collections.emptySet(), deletedCredentials);

        long recordSeqId1 = seqId++;
        record = createConsumerRecord(recordSeqId1, JSON2_KEY, JSON3);
        store.read(record);
        assertTrue(store.load().entries().containsKey(JSON2_KEY));
        assertEquals(Collections.emptySet(), deletedCredentials);

        long recordSeqId2 = seqId++;
        record = createConsumerRecord(recordSeqId2, JSON2_KEY, null);
        store.read(record);
        assertFalse(store.load().entries().containsKey(JSON2_KEY));

        if (closeConnectionsOnCredentialDelete) {
            PublicCredential key = PublicCredential.saslCredential(JSON2_KEY, "PLAIN");
            assertEquals(Collections.singleton(key), deletedCredentials);
        } else {
            assertEquals(Collections.emptySet(), deletedCredentials);
        }
    }

    /**
     * Records one expected start() and switches the mock to replay; a later verify fails if start
     * was never called.
     */
    private void setupMockLoad() {
        secretsLog.start();
        expectLastCall();

        EasyMock.replay(secretsLog);
    }

    private ConsumerRecord<String, String> createConsumerRecord(long seqId, String key, String value) {
        return createConsumerRecord(seqId, HEADER_KEY, key, value);
    }

    /**
     * seqIdKey lets a test put the id under a header name that read does not look for.
     */
    private ConsumerRecord<String, String> createConsumerRecord(long seqId, String seqIdKey, String key,
        String value) {
        RecordHeaders headers = createHeaders(seqIdKey, seqId);

        // Create the ConsumerRecord with the header
        return new ConsumerRecord<>(TOPIC, 0, 0, -1, TimestampType.NO_TIMESTAMP_TYPE, -1L,
            -1, -1, key, value, headers);
    }

    private RecordHeaders createHeaders(String key, long seqId) {
        // Create the headers
        Header[] headerArr = new Header[1];
        // Header value is the 8-byte encoding of seqId, decoded by read with getLong.
        headerArr[0] = new RecordHeader(key, longToBytes(seqId));
        return new RecordHeaders(headerArr);
    }

    // Used for the header field
    private byte[] longToBytes(long x) {
        // 8 bytes in a long
        ByteBuffer buffer = ByteBuffer.allocate(8);

        // ByteBuffer's default big-endian order matches read's decoding. For example, 123 becomes
        // seven zero bytes followed by 0x7B.
        buffer.putLong(x); // Put the long into the byte buffer
        return buffer.array(); // Return the underlying byte array
    }

}
