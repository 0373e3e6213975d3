/*
 * Unchecked exception with a message and optional cause, thrown for failed submissions and invalid
 * client settings.
 */
package io.confluent.shaded.io.confluent.telemetry.client;

public class TelemetryClientException extends RuntimeException {

  public TelemetryClientException(String message) {
    super(message);
  }

  public TelemetryClientException(String message, Throwable cause) {
    super(message, cause);
  }
}
