package io.confluent.shaded.io.confluent.telemetry.client;

import org.asynchttpclient.Response;

/**
 * A successful answer: the HTTP response and its body as the client's deserializer read it.
 */
public class TelemetryHttpResponse<S> {

  private final Response response;
  private final S body;

  public TelemetryHttpResponse(Response response, S body) {
    this.response = response;
    this.body = body;
  }

  public Response getResponse() {
    return response;
  }

  public S getBody() {
    return body;
  }
}
