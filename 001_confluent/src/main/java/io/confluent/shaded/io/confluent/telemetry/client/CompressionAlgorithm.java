package io.confluent.shaded.io.confluent.telemetry.client;

import com.github.luben.zstd.ZstdOutputStream;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

public enum CompressionAlgorithm {
  ZSTD("zstd") {
    @Override
    OutputStream wrap(OutputStream out) throws IOException {
      return new ZstdOutputStream(out);
    }
  },
  GZIP("gzip") {
    @Override
    OutputStream wrap(OutputStream out) throws IOException {
      return new GZIPOutputStream(out);
    }
  };

  private final String httpHeaderValue;

  CompressionAlgorithm(String httpHeaderValue) {
    this.httpHeaderValue = httpHeaderValue;
  }

  abstract OutputStream wrap(OutputStream out) throws IOException;

  public Compressor createCompressor() {
    return new Compressor() {
      @Override
      public OutputStream compress(OutputStream out) throws IOException {
        return wrap(out);
      }

      @Override
      public String getHttpHeaderValue() {
        return httpHeaderValue;
      }
    };
  }
}
