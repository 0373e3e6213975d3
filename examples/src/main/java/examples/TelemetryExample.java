/*
 * Sends one protobuf StringValue through TelemetryHttpClient to a local TelemetryCollector, then
 * prints the response status, the body parsed back and whether it equals the message sent.
 * Try-with-resources closes the client first, then the collector.
 */
package examples;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.StringValue;

import io.confluent.shaded.io.confluent.telemetry.client.Credentials;
import io.confluent.shaded.io.confluent.telemetry.client.TelemetryHttpClient;
import io.confluent.shaded.io.confluent.telemetry.client.TelemetryHttpResponse;

import java.net.URI;

import stubs.collector.TelemetryCollector;

/** A protobuf payload submitted, compressed and authenticated, to the collector stand-in. */
public class TelemetryExample {
    public static void main(String[] args) throws Exception {
        // Port 0 lets the collector bind a free port, read back through port(). Its key and secret
        // match the credentials the client supplies.
        try (TelemetryCollector collector = new TelemetryCollector(0, "api-key", "api-secret");
             TelemetryHttpClient<StringValue, StringValue> client = new TelemetryHttpClient.Builder<StringValue>()
                 .setBaseUrl(URI.create("http://127.0.0.1:" + collector.port()))
                 .setCredentialsSupplier(() -> new Credentials("api-key", "api-secret"))
                 .setResponseDeserializer(body -> {
                     try {
                         return StringValue.parseFrom(body);
                     } catch (InvalidProtocolBufferException e) {
                         // InvalidProtocolBufferException is checked, so the deserializer lambda
                         // rethrows it unchecked.
                         throw new IllegalStateException(e);
                     }
                 })
                 .build()) {
            StringValue message = StringValue.of("cpu=0.75 host=broker-1");
            // blockingGet waits for the single response instead of handling it asynchronously.
            TelemetryHttpResponse<StringValue> response = client.submit(message).blockingGet();
            System.out.println("status: " + response.getResponse().getStatusCode());
            System.out.println("body read back: " + response.getBody().getValue());
            System.out.println("equals the message sent: " + message.equals(response.getBody()));
        }
    }
}
