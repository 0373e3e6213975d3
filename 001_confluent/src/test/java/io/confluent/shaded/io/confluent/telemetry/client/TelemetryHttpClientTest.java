/*
 * Drives TelemetryHttpClient against a TelemetryCollector stub. Each test gets a fresh stub on a
 * free port, expecting the credentials api-key and api-secret. submit(...).blockingGet() blocks
 * until the client succeeds or gives up. The body assertions expect the stub to answer with the
 * same StringValue that was sent, and the stub's failNext and requestCount let tests script
 * outages and count attempts.
 */
package io.confluent.shaded.io.confluent.telemetry.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.StringValue;

import java.net.URI;
import java.nio.ByteBuffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import stubs.collector.TelemetryCollector;

/** Payloads submitted to the collector stand-in, with its auth, encodings and outages. */
public class TelemetryHttpClientTest {
    private static final StringValue PAYLOAD = StringValue.of("cpu=0.75 host=broker-1");
    private TelemetryCollector collector;

    @Before
    public void startCollector() throws Exception {
        // Port 0 lets the OS pick a free port, which port() later reports.
        collector = new TelemetryCollector(0, "api-key", "api-secret");
    }

    @After
    public void stopCollector() {
        collector.close();
    }

    /**
     * Three attempts with zero retry delay keep the retry test fast. The secret parameter lets a
     * test send the wrong one.
     */
    private TelemetryHttpClient<StringValue, StringValue> client(CompressionAlgorithm compression, String secret) {
        return new TelemetryHttpClient.Builder<StringValue>()
            .setBaseUrl(URI.create("http://127.0.0.1:" + collector.port()))
            .setEndpoint(TelemetryHttpClient.V1_METRICS_ENDPOINT)
            .setCredentialsSupplier(() -> new Credentials("api-key", secret))
            .setCompression(compression)
            .setMaxAttempts(3)
            .setRetryDelay(0)
            .setResponseDeserializer(TelemetryHttpClientTest::parse)
            .build();
    }

    /**
     * A body that is not a valid StringValue surfaces as IllegalStateException.
     */
    private static StringValue parse(ByteBuffer body) {
        try {
            return StringValue.parseFrom(body);
        } catch (InvalidProtocolBufferException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void payloadArrivesIntactWithEachCompression() throws Exception {
        // Each CompressionAlgorithm value gets its own client, closed by try-with-resources. The
        // compression name labels a failing assertion.
        for (CompressionAlgorithm compression : CompressionAlgorithm.values()) {
            try (TelemetryHttpClient<StringValue, StringValue> client = client(compression, "api-secret")) {
                TelemetryHttpResponse<StringValue> response = client.submit(PAYLOAD).blockingGet();
                assertEquals(200, response.getResponse().getStatusCode());
                assertEquals(compression.name(), PAYLOAD, response.getBody());
            }
        }
    }

    @Test
    public void retriesUntilTheAttemptsRunOut() throws Exception {
        try (TelemetryHttpClient<StringValue, StringValue> client = client(CompressionAlgorithm.ZSTD, "api-secret")) {
            // With 2 scripted failures, attempts 1 and 2 fail and attempt 3 succeeds, so the count
            // is 3.
            collector.failNext(2);
            assertEquals(PAYLOAD, client.submit(PAYLOAD).blockingGet().getBody());
            assertEquals(3, collector.requestCount());

            // With 3 failures, all three attempts fail, the count goes from 3 to 6, and the
            // message reports the last status, 503.
            collector.failNext(3);
            TelemetryClientException e = assertThrows(TelemetryClientException.class,
                () -> client.submit(PAYLOAD).blockingGet());
            assertTrue(e.getMessage(), e.getMessage().startsWith("Failed to submit metrics after 3 attempt(s). Last error: 503"));
            assertEquals(6, collector.requestCount());
        }
    }

    @Test
    public void wrongSecretIsRefused() throws Exception {
        try (TelemetryHttpClient<StringValue, StringValue> client = client(CompressionAlgorithm.GZIP, "wrong")) {
            TelemetryClientException e = assertThrows(TelemetryClientException.class,
                () -> client.submit(PAYLOAD).blockingGet());
            // Only the last error is checked, so this test does not fix how many attempts a 401
            // uses.
            assertTrue(e.getMessage(), e.getMessage().contains("Last error: 401"));
        }
    }

    /** A throttle that holds its slot blocks the submitting thread: the timeout turns that into a failure. */
    @Test(timeout = 30_000)
    public void rateLimitNeedsMaxConnections() throws Exception {
        TelemetryHttpClient.Builder<StringValue> builder = new TelemetryHttpClient.Builder<StringValue>()
            .setBaseUrl(URI.create("http://127.0.0.1:" + collector.port()))
            .setCredentialsSupplier(() -> new Credentials("api-key", "api-secret"))
            .setResponseDeserializer(TelemetryHttpClientTest::parse)
            .setRateLimitPerSecond(10);
        // A rate limit with no max connections, or with zero, must be rejected at build time.
        assertThrows(TelemetryClientException.class, builder::build);
        assertThrows(TelemetryClientException.class, builder.setMaxConnections(0)::build);
        // With one connection, two submits in a row must each return 200 within the timeout.
        try (TelemetryHttpClient<StringValue, StringValue> client = builder.setMaxConnections(1).build()) {
            for (int i = 0; i < 2; i++) {
                assertEquals(200, client.submit(PAYLOAD).blockingGet().getResponse().getStatusCode());
            }
        }
    }

    @Test
    public void goesThroughTheSuppliedProxy() throws Exception {
        // The .invalid top-level domain never resolves, so a success shows the request went
        // through the proxy, which is the stub. A single attempt means no retry can mask a
        // failure.
        try (TelemetryHttpClient<StringValue, StringValue> client = new TelemetryHttpClient.Builder<StringValue>()
            .setBaseUrl(URI.create("http://collector.invalid"))
            .setProxyConfigSupplier(() -> new ProxyConfig(URI.create("http://127.0.0.1:" + collector.port()), null))
            .setCredentialsSupplier(() -> new Credentials("api-key", "api-secret"))
            .setMaxAttempts(1)
            .setResponseDeserializer(TelemetryHttpClientTest::parse)
            .build()) {
            assertEquals(PAYLOAD, client.submit(PAYLOAD).blockingGet().getBody());
        }
    }
}
