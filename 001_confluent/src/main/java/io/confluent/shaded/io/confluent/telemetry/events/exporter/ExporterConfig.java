package io.confluent.shaded.io.confluent.telemetry.events.exporter;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.kafka.common.config.ConfigException;

/**
 * The settings every exporter has, whatever it exports.
 */
public final class ExporterConfig {

  public static final Set<String> EXPORTER_COMMON_CONFIGS =
      Collections.unmodifiableSet(new HashSet<>(Arrays.asList("type", "enabled")));

  /**
   * Settings under these prefixes are passed on whole, e.g. producer.bootstrap.servers.
   */
  public static final List<String> EXPORTER_COMMON_CONFIG_PREFIXES =
      Collections.singletonList("producer.");

  public enum ExporterType {
    kafka,
    http
  }

  private ExporterConfig() {
  }

  /**
   * A missing type gives null; an unknown one fails.
   */
  public static ExporterType parseType(Object type) {
    if (type == null) {
      return null;
    }
    try {
      return ExporterType.valueOf(type.toString().trim().toLowerCase(Locale.ROOT));
    } catch (IllegalArgumentException e) {
      throw new ConfigException("type", type, "Unknown exporter type");
    }
  }
}
