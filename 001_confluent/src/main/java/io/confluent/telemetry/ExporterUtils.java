package io.confluent.telemetry;

import java.util.HashMap;
import java.util.Map;

public final class ExporterUtils {

  private ExporterUtils() {
  }

  /**
   * Splits "<name>.<config>" keys into out[name][config], e.g. "audit.topic.name" becomes
   * out["audit"]["topic.name"]. Keys without a dot name no exporter and are skipped.
   */
  public static void parseExporterConfigsByName(
      Map<String, Map<String, Object>> out, Map<String, ?> configs) {
    for (Map.Entry<String, ?> entry : configs.entrySet()) {
      int dot = entry.getKey().indexOf('.');
      if (dot > 0) {
        out.computeIfAbsent(entry.getKey().substring(0, dot), name -> new HashMap<>())
            .put(entry.getKey().substring(dot + 1), entry.getValue());
      }
    }
  }
}
