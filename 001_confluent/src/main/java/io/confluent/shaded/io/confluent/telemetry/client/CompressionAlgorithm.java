/*
 * Two compressions, zstd and gzip. Each wraps an output stream and carries its Content-Encoding
 * name, and each constant serves as its own Compressor.
 */
package io.confluent.shaded.io.confluent.telemetry.client;

import com.github.luben.zstd.ZstdOutputStream;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

public enum CompressionAlgorithm implements Compressor {
  ZSTD("zstd") {
    @Override
    public OutputStream compress(OutputStream out) throws IOException {
      // The wrapper writes compressed bytes into out, and the caller closes it to finish the data.
      return new ZstdOutputStream(out);
    }
  },
  GZIP("gzip") {
    @Override
    public OutputStream compress(OutputStream out) throws IOException {
      return new GZIPOutputStream(out);
    }
  };

  /**
   * Sent as the Content-Encoding header value, "zstd" or "gzip".
   */
  private final String httpHeaderValue;

  CompressionAlgorithm(String httpHeaderValue) {
    this.httpHeaderValue = httpHeaderValue;
  }

  @Override
  public String getHttpHeaderValue() {
    return httpHeaderValue;
  }

  /**
   * Each algorithm holds no state, so it is its own compressor.
   */
  public Compressor createCompressor() {
    return this;
  }
}
