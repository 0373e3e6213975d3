package io.confluent.shaded.io.confluent.telemetry.events;

import io.confluent.shaded.io.confluent.telemetry.events.exporter.ExporterConfig;
import io.confluent.telemetry.ExporterUtils;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigException;

/**
 * EventEmitterConfig to get all configs related to exporter of a specific event type.
 */
public class EventEmitterConfig extends AbstractConfig {

  public enum EventType {
    events,
    metrics
  }

  /**
   * Map containing an exporter name -> config map for configs for an EventType.
   */
  private final EnumMap<EventType, Map<String, Map<String, Object>>>
      typedExporterConfigs = new EnumMap<>(EventType.class);

  public EventEmitterConfig(Map<String, ?> configs) {
    // An empty ConfigDef validates and defaults nothing; every value is read from the originals.
    super(new ConfigDef(), configs);

    //  exporter name -> exporter config map
    Map<String, Map<String, Object>> exporterConfigs = createNamedExporterConfigMap();

    // Every EventType gets an entry, possibly empty, so lookups by type never return null.
    for (EventType eventType : EventType.values()) {
      typedExporterConfigs.put(
          eventType,
          createEnabledExporterConfigs(exporterConfigs, eventType)
      );
    }
  }

  /**
   * Get exporter config maps by exporter name, exporter name -> (configName -> configValue).
   */
  private Map<String, Map<String, Object>> createNamedExporterConfigMap() {

    //  configs with the exporter prefix removed
    Map<String, Object> configsWithoutExporterPrefix =
        originalsWithPrefix("confluent.telemetry.exporter.");
    Map<String, Map<String, Object>> exporterConfigs = new HashMap<>();

    // parse the configs by name
    ExporterUtils.parseExporterConfigsByName(exporterConfigs, configsWithoutExporterPrefix);
    return exporterConfigs;
  }

  /**
   * Get Enabled event exporters with the correct configs.
   */
  public Map<String, Map<String, Object>> getEnabledExporterConfigs(EventType eventType) {
    return typedExporterConfigs.get(eventType);
  }

  /**
   * Get confluent.telemetry.exporter.<name>.<EventType>.configName
   *    or confluent.telemetry.exporter.<name>.configName for the enabled exporters.
   * Exporters are only included for events if they have at least one events.* config.
   * if <EventType>.* configName exists but chosen EventType doesn't match it, ignore it
   */
  private Map<String, Map<String, Object>> createEnabledExporterConfigs(
      Map<String, Map<String, Object>> exporterConfigs,
      EventType eventType
  ) {
    Map<String, Map<String, Object>> exporterConfigsOfEventType = new HashMap<>();

    for (String exporterName : exporterConfigs.keySet()) {

      if (!isExporterEnabled(exporterConfigs.get(exporterName))) {
        continue;
      }

      Map<String, Object> map = exporterConfigs.get(exporterName);
      Map<String, Object> updatedMap = new HashMap<>();

      // Common configs are added last, so they win on any key clash.
      updatedMap.putAll(parseTypeSpecificConfigs(map, eventType));
      updatedMap.putAll(parseCommonConfigs(map));

      // Events take only exporters that have at least one "events." key; metrics take every
      // enabled exporter.
      if (eventType == EventType.events && isEventExporter(exporterConfigs.get(exporterName))) {
        exporterConfigsOfEventType.put(exporterName, updatedMap);
      } else if (eventType == EventType.metrics) {
        exporterConfigsOfEventType.put(exporterName, updatedMap);
      }
    }
    return exporterConfigsOfEventType;
  }

  /**
   * Collects the type specific configs of one exporter:
   * - configs prefixed by <EventType>. that are not in EXPORTER_COMMON_CONFIGS
   *   are added with the prefix removed (e.g. events.processor=class -> processor=class)
   * - prefixed configs that are in EXPORTER_COMMON_CONFIGS are skipped
   * - for metrics only, configs without the "metrics." or "events." prefix that are not in
   *   EXPORTER_COMMON_CONFIGS are added as is; a ConfigException is thrown
   *   if a config is defined both with and without the "metrics." prefix
   */
  private Map<String, Object> parseTypeSpecificConfigs(Map<String, Object> map, EventType eventType) {
    Map<String, Object> resMap = new HashMap<>();
    String eventTypePrefix = eventType.name() + ".";

    for (Map.Entry<String, Object> entry : map.entrySet()) {
      if (entry.getKey().startsWith(eventTypePrefix)) {
        // Example: "events.processor" becomes "processor".
        String newKey = entry.getKey().substring(eventTypePrefix.length());

        if (!ExporterConfig.EXPORTER_COMMON_CONFIGS.contains(newKey)) {
          resMap.put(newKey, entry.getValue());
        }
      }
    }
    // unprefixed configs are only parsed when the current type is metrics
    if (eventType == EventType.metrics) {
      for (Map.Entry<String, Object> entry : map.entrySet()) {
        if (!entry.getKey().startsWith(eventTypePrefix)
            && !entry.getKey().startsWith(EventType.events.name() + ".")
            && !ExporterConfig.EXPORTER_COMMON_CONFIGS.contains(entry.getKey())) {
          // At this point resMap holds only prefixed entries, so a hit means both "metrics.a" and
          // "a" were set.
          if (resMap.containsKey(entry.getKey())) {
            throw new ConfigException(entry.getKey()
                + " is defined twice, one with \"metrics.\" prefix, one without "
                + "\"metrics.\" prefix, only one should be defined");
          }
          resMap.put(entry.getKey(), entry.getValue());
        }
      }
    }
    return resMap;
  }

  private Map<String, Object> parseCommonConfigs(Map<String, Object> map) {
    Map<String, Object> commonConfigs = new HashMap<>();
    // EXPORTER_COMMON_CONFIG_PREFIXES and EXPORTER_COMMON_CONFIGS contain configs shared between
    // event and metrics exporters
    for (Map.Entry<String, Object> entry : map.entrySet()) {
      if (ExporterConfig.EXPORTER_COMMON_CONFIGS.contains(entry.getKey())) {
        commonConfigs.put(entry.getKey(), entry.getValue());
      }
      for (String prefix : ExporterConfig.EXPORTER_COMMON_CONFIG_PREFIXES) {
        if (entry.getKey().startsWith(prefix)) {
          commonConfigs.put(entry.getKey(), entry.getValue());
        }
      }
    }
    return commonConfigs;
  }

  public Map<String, Map<String, Object>> getNonInternalExporterConfigs(EventType dataType) {
    Map<String, Map<String, Object>> exporterConfigsOfDataType = getEnabledExporterConfigs(dataType);
    // Collectors.toMap returns a new map; exporters whose names start with "_" are left out.
    return exporterConfigsOfDataType.entrySet().stream()
        .filter(entry -> !isInternalExporter(entry.getKey()))
        .collect(Collectors.toMap(e -> e.getKey(), e -> e.getValue()));
  }

  public boolean isKafkaExporter(Map<String, Object> exporterConfig) {
    ExporterConfig.ExporterType eType = ExporterConfig.parseType(exporterConfig.get("type"));
    return eType == ExporterConfig.ExporterType.kafka;
  }

  public boolean isInternalExporter(String exporterName) {
    return exporterName.startsWith("_");
  }

  public boolean isEventExporter(Map<String, Object> exporterConfig) {
    if (exporterConfig == null) {
      return false;
    }
    for (String prop: exporterConfig.keySet()) {
      if (prop.startsWith(EventType.events.name() + ".")) {
        return true;
      }
    }
    return false;
  }

  public boolean isExporterEnabled(Map<String, Object> exporterConfig) {
    if (exporterConfig == null) {
      return false;
    }

    // Follows Kafka's boolean parsing; an unparsable value throws ConfigException.
    final Boolean isEnabled = (Boolean) ConfigDef.parseType(
        "enabled",
        exporterConfig.get("enabled"),
        ConfigDef.Type.BOOLEAN);

    // A missing or null "enabled" counts as disabled.
    return isEnabled != null? isEnabled : false;
  }
}
