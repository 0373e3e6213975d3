package io.confluent.shaded.io.confluent.telemetry.client;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Compresses a request body; closing the returned stream finishes the compressed data.
 */
public interface Compressor {

  OutputStream compress(OutputStream out) throws IOException;

  /**
   * The Content-Encoding value that names this compression.
   */
  String getHttpHeaderValue();
}
