/*
 * Sends protobuf messages as compressed HTTP POST requests and turns each reply into a Single
 * carrying the raw response and a deserialized body. The nested Builder collects the URL,
 * timeouts, retry, connection-pool, rate-limit and compression settings. The private constructor
 * turns those settings into an async HTTP client unless a client was injected. Each submit
 * serializes and compresses the payload, sets headers and reads the current credentials and proxy
 * from their suppliers. It then starts the request at once, retrying failed or non-2xx replies up
 * to maxAttempts with a fixed delay in seconds between tries.
 */
package io.confluent.shaded.io.confluent.telemetry.client;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.protobuf.MessageLite;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpStatusClass;
import io.reactivex.Flowable;
import io.reactivex.Single;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.SingleSubject;
import org.asynchttpclient.DefaultAsyncHttpClientConfig;
import org.asynchttpclient.Dsl;
import org.asynchttpclient.Request;
import org.asynchttpclient.RequestBuilder;
import org.asynchttpclient.extras.guava.RateLimitedThrottleRequestFilter;
import org.asynchttpclient.proxy.ProxyServer;
import org.asynchttpclient.util.HttpConstants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * T is the protobuf payload type accepted by submit, and S is the type produced by the configured
 * response deserializer; close releases the underlying HTTP client.
 */
public class TelemetryHttpClient<T extends MessageLite, S> implements AutoCloseable {

  private static final Logger logger = LoggerFactory.getLogger(TelemetryHttpClient.class);
  private static final String CONTENT_TYPE_X_PROTOBUF = "application/x-protobuf";
  private static final String OPENCENSUS_PROTO = "opencensus.proto.agent.metrics.v1";

  /**
   * If no endpoint is provided, default to this value.
   */
  public static final String V1_METRICS_ENDPOINT = "/v1/metrics";

  /**
   * Not final so tests can replace it through setContentType; every request sends it as
   * Content-Type, while Accept always asks for x-protobuf without the messageType parameter.
   */
  private String contentType = CONTENT_TYPE_X_PROTOBUF + ";messageType=" + OPENCENSUS_PROTO;

  private final CloseableRxHttpClient httpClient;
  private final Supplier<Credentials> credentialsSupplier;
  private final Supplier<ProxyConfig> proxyConfigSupplier;
  private final String requestUrl;
  private final int maxAttempts;
  /**
   * Delay between attempts in seconds, because it is passed to delay with TimeUnit.SECONDS.
   */
  private final int retryDelay;
  private final Compressor compressor;
  private final Function<ByteBuffer, S> responseDeserializer;

  private TelemetryHttpClient(Builder<S> builder) {
    // Plain string concatenation of the URI and the endpoint, so no slash is added or removed
    // between them.
    this.requestUrl = builder.baseUrl + builder.endpoint;
    this.credentialsSupplier = builder.credentialsSupplier;
    this.maxAttempts = builder.maxAttempts;
    this.retryDelay = builder.retryDelay;
    // One compressor is created per client and reused for every submit; a null compression
    // algorithm makes this line throw NullPointerException.
    this.compressor = builder.compression.createCompressor();
    this.responseDeserializer = builder.responseDeserializer;
    this.proxyConfigSupplier = builder.proxyConfigSupplier;


    // An injected client is used as is, so the timeout, connection and rate-limit settings below
    // are skipped, including the rate-limit check that can throw.
    if (builder.httpClient != null) {
      this.httpClient = builder.httpClient;
      return;
    }

    DefaultAsyncHttpClientConfig.Builder configBuilder = Dsl.config()
        .setRequestTimeout(builder.requestTimeout)
        .setConnectTimeout(builder.connectTimeout)
        // Don't implicitly retry; retries are handled in submit()
        .setMaxRequestRetry(0);

    // Non-positive values leave the async client's default pool size in place.
    if (builder.maxConnections > 0) {
      configBuilder.setMaxConnections(builder.maxConnections);
    }

    // The throttle filter needs a positive maxConnections, as it takes that many permits; with the
    // default of -1 or with 0, a positive rate limit makes construction throw, so it must be paired
    // with setMaxConnections.
    if (builder.rateLimitPerSecond > 0) {
      if (builder.maxConnections > 0) {
        configBuilder.addRequestFilter(
            new RateLimitedThrottleRequestFilter(
                builder.maxConnections,
                builder.rateLimitPerSecond
            ));
      } else {
        throw new TelemetryClientException(
            "Failed to create RateLimitedThrottleRequestFilter. MaxConnections "
                + "needs to be set to a positive value before adding "
                + "the RateLimitedThrottleRequestFilter.");
      }
    }
    // The async client is wrapped so submit can use it reactively through prepare and close can
    // release it.
    this.httpClient = new CloseableRxHttpClient(Dsl.asyncHttpClient(configBuilder));
  }

  @Override
  public void close() throws IOException {
    this.httpClient.close();
  }

  private byte[] serializeAndCompress(MessageLite message) throws IOException {
    // The uncompressed size is only a starting capacity; ByteArrayOutputStream grows if the output
    // turns out larger.
    ByteArrayOutputStream baos = new ByteArrayOutputStream(message.getSerializedSize());

    // Ensure OutputStream is closed before sending for compressors that
    // require finish() be called (gzip, see gzip.writeTrailer)
    try (OutputStream encodingOutputStream = this.compressor.compress(baos)) {
      message.writeTo(encodingOutputStream);
    }

    // Read only after the try block has closed the compressor stream, so any trailer written on
    // close is included in the body.
    return baos.toByteArray();
  }

  @VisibleForTesting
  void setContentType(String ct) {
    this.contentType = ct;
  }

  public Single<TelemetryHttpResponse<S>> submit(T payload) {
    // The subject is hot: the request below starts when submit is called, not when the caller
    // subscribes, and later subscribers get the cached result or error.
    SingleSubject<TelemetryHttpResponse<S>> subject = SingleSubject.create();

    byte[] messageBytes;

    try {
      messageBytes = serializeAndCompress(payload);
    } catch (IOException e) {
      // A serialization failure is reported through the returned Single rather than thrown, and no
      // request is sent.
      subject.onError(new TelemetryClientException(
          "Failed to serialize protobuf message", e
      ));
      return subject;
    }

    RequestBuilder requestBuilder = new RequestBuilder(HttpConstants.Methods.POST)
        .setUrl(this.requestUrl)
        .setHeader(HttpHeaderNames.CONTENT_ENCODING, this.compressor.getHttpHeaderValue())
        .setHeader(HttpHeaderNames.CONTENT_TYPE, this.contentType)
        .setHeader(HttpHeaderNames.ACCEPT, CONTENT_TYPE_X_PROTOBUF)
        .setBody(messageBytes);

    // Called on every submit, so credential or proxy changes from the suppliers apply to the next
    // request without rebuilding the client.
    requestBuilder = setDynamicCredentials(requestBuilder);

    final Request request = requestBuilder.build();

    Disposable disposable = this.httpClient.prepare(request)
        .doOnSubscribe(it -> logger.debug("Submitting payload to {}", this.requestUrl))
        .map(response -> {
          // HttpStatusClass groups codes by their hundreds, so only 2xx passes; a 503 or a 404
          // throws here and then goes through retryWhen like a transport error.
          if (HttpStatusClass.valueOf(response.getStatusCode()) != HttpStatusClass.SUCCESS) {
            throw new TelemetryClientException(
                String.format(
                    "%d %s: %s",
                    response.getStatusCode(),
                    response.getStatusText(),
                    response.toString()));
          }

          // An exception thrown by the deserializer is also an error of this chain and is retried
          // the same way.
          return new TelemetryHttpResponse<S>(
              // wrap it, return it with the deserialized response.
              response,
              this.responseDeserializer.apply(response.getResponseBodyAsByteBuffer())
          );
        })
        .retryWhen(exceptions ->
            exceptions.zipWith(
                Flowable.range(1, this.maxAttempts),
                (ex, attempt) -> {
                  // Each error is paired with the next attempt number from 1 to maxAttempts. With
                  // maxAttempts = 3, errors 1 and 2 are logged and resubscribe after retryDelay
                  // seconds, and error 3 reaches attempt 3 and ends the chain, so at most three
                  // requests are sent.
                  if (attempt >= this.maxAttempts) {
                    throw new TelemetryClientException(
                        String.format(
                            "Failed to submit metrics after %d attempt(s). Last error: %s",
                            this.maxAttempts,
                            ex.getMessage()
                        ),
                        ex
                    );
                  }

                  logger.warn("Error submitting metrics"
                          + " (attempt {} of {}, will retry in {} second(s)...): {}",
                      attempt,
                      this.maxAttempts,
                      retryDelay,
                      ex.getMessage());

                  // Emitting any item from the handler makes retryWhen resubscribe, which sends
                  // the same prebuilt request again.
                  return ex;
                }
            ).delay(this.retryDelay, TimeUnit.SECONDS))
        .subscribe(
            response -> {
              logger.debug("Successfully submitted metrics to {}", request.getUrl());
              subject.onSuccess(response);
            },
            exception -> {
              String msg = String.format("Failed to submit metrics to %s: %s",
                  this.requestUrl,
                  exception.getMessage());
              logger.error(msg);
              // The attempt-limit exception above is already a TelemetryClientException and passes
              // through unchanged, while any other error is wrapped with the URL message.
              subject.onError(
                  exception instanceof TelemetryClientException
                      ? exception
                      // Wrap in TelemetryClientException to make
                      // exception handling easier for callers
                      : new TelemetryClientException(msg, exception)
                  );
            });

    // Disposing a subscription to the returned Single also disposes the request chain, including a
    // pending retry delay.
    return subject.doOnDispose(() -> {
      disposable.dispose();
    });
  }

  @VisibleForTesting
  RequestBuilder setDynamicCredentials(RequestBuilder requestBuilder) {
    // Both suppliers default to returning null, which leaves the request without auth or proxy;
    // preemptive basic auth sends the Authorization header on the first request instead of waiting
    // for a 401 challenge.
    final Credentials credentials = this.credentialsSupplier.get();
    if (credentials != null) {
      requestBuilder.setRealm(
          Dsl.basicAuthRealm(credentials.getUsername(), credentials.getPassword())
              .setUsePreemptiveAuth(true));
    }

    final ProxyConfig proxyConfig = this.proxyConfigSupplier.get();
    if (proxyConfig != null) {
      URI proxyUrl = proxyConfig.getProxyUrl();
      // Only the host and port of the proxy URI are used, and URI.getPort returns -1 when the URI
      // has no explicit port.
      ProxyServer.Builder proxyServer = Dsl.proxyServer(proxyUrl.getHost(), proxyUrl.getPort());

      Credentials proxyCredentials = proxyConfig.getProxyCredentials();
      if (proxyCredentials != null) {
        proxyServer.setRealm(Dsl.basicAuthRealm(proxyCredentials.getUsername(),
                proxyCredentials.getPassword()).setUsePreemptiveAuth(true));
      }
      requestBuilder.setProxyServer(proxyServer);
    }
    return requestBuilder;
  }

  public static class Builder<S> {

    private static final URI DEFAULT_BASE_URL = URI.create("https://collector.telemetry.example");
    /**
     * Timeouts are in milliseconds (30000 and 5000), and the retry delay is in seconds; -1 for max
     * connections and for the rate limit means no pool cap and no throttle.
     */
    private static final int DEFAULT_REQUEST_TIMEOUT = (int) TimeUnit.SECONDS.toMillis(30);
    private static final int DEFAULT_CONNECT_TIMEOUT = (int) TimeUnit.SECONDS.toMillis(5);
    private static final int DEFAULT_MAX_ATTEMPTS = 3;
    private static final int DEFAULT_MAX_CONNECTIONS = -1;

    private static final int DEFAULT_RETRY_DELAY = 5;
    private static final double DEFAULT_RATE_LIMIT_PER_SECOND = -1.0;
    private static final CompressionAlgorithm DEFAULT_COMPRESSION = CompressionAlgorithm.ZSTD;

    private URI baseUrl = DEFAULT_BASE_URL;
    private String endpoint = V1_METRICS_ENDPOINT;
    private Supplier<Credentials> credentialsSupplier = () -> null;
    private Supplier<ProxyConfig> proxyConfigSupplier = () -> null;
    /**
     * Has no default, so build fails until setResponseDeserializer has been called.
     */
    private Function<ByteBuffer, S> responseDeserializer;
    private CloseableRxHttpClient httpClient;
    private int requestTimeout = DEFAULT_REQUEST_TIMEOUT;
    private int connectTimeout = DEFAULT_CONNECT_TIMEOUT;
    private int maxAttempts = DEFAULT_MAX_ATTEMPTS;
    private int maxConnections = DEFAULT_MAX_CONNECTIONS;
    private int retryDelay = DEFAULT_RETRY_DELAY;
    private double rateLimitPerSecond = DEFAULT_RATE_LIMIT_PER_SECOND;
    private CompressionAlgorithm compression = DEFAULT_COMPRESSION;

    /**
     * For testing only.
     */
    @VisibleForTesting
    Builder<S> setHttpClient(CloseableRxHttpClient httpClient) {
      this.httpClient = httpClient;
      return this;
    }

    public Builder<S> setResponseDeserializer(Function<ByteBuffer, S> responseDeserializer) {
      Preconditions.checkNotNull(responseDeserializer, "deserializer must not be null");
      this.responseDeserializer = responseDeserializer;
      return this;
    }

    public Builder<S> setBaseUrl(URI baseUrl) {
      this.baseUrl = Objects.requireNonNull(baseUrl, "baseUrl must not be null");
      return this;
    }

    public Builder<S> setCredentialsSupplier(Supplier<Credentials> credentialsSupplier) {
      this.credentialsSupplier = Objects.requireNonNull(
          credentialsSupplier,
          "credentialsSupplier must not be null"
      );
      return this;
    }

    public Builder<S> setProxyConfigSupplier(Supplier<ProxyConfig> proxyConfigSupplier) {
      this.proxyConfigSupplier = Objects.requireNonNull(
              proxyConfigSupplier,
              "proxyConfigSupplier must not be null"
      );
      return this;
    }

    /**
     * Not validated here; submit uses the value both as the Flowable.range count and as the
     * attempt limit.
     */
    public Builder<S> setMaxAttempts(int maxAttempts) {
      this.maxAttempts = maxAttempts;
      return this;
    }

    /**
     * Max concurrent connections pooled for this client.
     *
     * <p>A non-positive int leaves the pool size unlimited.</p>
     *
     * <p>Positive int means that there's no more than this many concurrent connections</p>
     *
     */
    public Builder<S> setMaxConnections(int maxConnections) {
      this.maxConnections = maxConnections;
      return this;
    }

    /**
     * Configures a rate limit at this number of requests per second.
     *
     * <p>maxConnections must also be set to a positive value when a rate limit is used.
     * A non-positive number means no limit.</p>
     *
     *  <p>The semantic of this feature is a little different from the connection pool size.
     *  This features is in charge of the overall request limit without considering
     *  the current request size and execution time. The connection pool
     *  size is monitoring the parallelism. For example, if an endpoint can only
     *  handle 3 requests in parallel, you can set maxConnections=3. But you want to
     *  limit the overall request sent to this endpoint to 100 requests/sec, you can
     *  set rateLimitPerSecond=100.</p>
     */
    public Builder<S> setRateLimitPerSecond(double rateLimitPerSecond) {
      this.rateLimitPerSecond = rateLimitPerSecond;
      return this;
    }

    /**
     * Seconds, unlike the two timeouts, which are milliseconds.
     */
    public Builder<S> setRetryDelay(int retryDelay) {
      this.retryDelay = retryDelay;
      return this;
    }

    /**
     * Milliseconds, passed to the async client; ignored when a client was injected.
     */
    public Builder<S> setRequestTimeout(int requestTimeout) {
      this.requestTimeout = requestTimeout;
      return this;
    }

    public Builder<S> setConnectTimeout(int connectTimeout) {
      this.connectTimeout = connectTimeout;
      return this;
    }

    public Builder<S> setCompression(CompressionAlgorithm compression) {
      this.compression = compression;
      return this;
    }

    /**
     * Appended to the base URL without a separator, so a value with no leading slash runs into the
     * last segment of the base URL.
     */
    public Builder<S> setEndpoint(String endpoint) {
      Preconditions.checkNotNull(endpoint);
      this.endpoint = endpoint;
      return this;
    }

    /**
     * T is chosen at the call site because the builder fixes only S; checkState throws
     * IllegalStateException when no deserializer was set.
     */
    public <T extends MessageLite> TelemetryHttpClient<T, S> build() {
      Preconditions.checkState(responseDeserializer != null,
          "Must specify a deserializer when building %s", TelemetryHttpClient.class);
      return new TelemetryHttpClient<>(this);
    }
  }
}
