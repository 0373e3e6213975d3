// Stand-in for the telemetry collector service that TelemetryHttpClient posts to: a JDK HttpServer
// on 127.0.0.1 that checks basic auth when credentials are set, decompresses the body by its
// Content-Encoding (zstd, gzip or none) and answers 200 with the decompressed bytes, so a caller's
// deserializer can read its message back; 401 for missing or wrong credentials, 415 for an unknown
// encoding, and 503 while an outage set by failNext lasts.
package stubs.collector;

import com.github.luben.zstd.ZstdInputStream;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;

public class TelemetryCollector implements AutoCloseable {
    private final HttpServer server;
    private final String expectedAuthorization;
    private final AtomicInteger outageRequests = new AtomicInteger();
    private final AtomicInteger requests = new AtomicInteger();

    /** username and password may be null: then any request is accepted. */
    public TelemetryCollector(int port, String username, String password) throws IOException {
        expectedAuthorization = username == null ? null : "Basic " + Base64.getEncoder()
            .encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The next n requests are answered 503, as during an outage. */
    public void failNext(int n) {
        outageRequests.set(n);
    }

    public int requestCount() {
        return requests.get();
    }

    private void handle(HttpExchange exchange) throws IOException {
        requests.incrementAndGet();
        try (InputStream body = exchange.getRequestBody()) {
            if (outageRequests.getAndUpdate(n -> Math.max(0, n - 1)) > 0) {
                answer(exchange, 503, "collector unavailable".getBytes(StandardCharsets.UTF_8));
            } else if (expectedAuthorization != null
                && !expectedAuthorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                answer(exchange, 401, "unauthorized".getBytes(StandardCharsets.UTF_8));
            } else {
                String encoding = exchange.getRequestHeaders().getFirst("Content-Encoding");
                InputStream decoded = encoding == null || encoding.equals("identity") ? body
                    : encoding.equals("zstd") ? new ZstdInputStream(body)
                    : encoding.equals("gzip") ? new GZIPInputStream(body) : null;
                if (decoded == null) {
                    answer(exchange, 415, ("unsupported encoding " + encoding).getBytes(StandardCharsets.UTF_8));
                } else {
                    exchange.getResponseHeaders().set("Content-Type", "application/x-protobuf");
                    answer(exchange, 200, decoded.readAllBytes());
                }
            }
        }
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
