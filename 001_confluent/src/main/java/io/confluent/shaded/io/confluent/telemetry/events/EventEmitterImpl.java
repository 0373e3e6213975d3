/*
 * Stamps configured labels onto events and forwards each event to Kafka-based exporters built from
 * a configuration map. The constructor calls configure, which parses the map with
 * EventEmitterConfig. It creates one configured EventAsyncKafkaExporter for each enabled events
 * exporter whose name does not start with an underscore and whose type is kafka. emit sets the
 * current labels on the event before handing it to every exporter in list order, and close closes
 * the exporters one by one.
 */
package io.confluent.shaded.io.confluent.telemetry.events;

import io.confluent.shaded.io.confluent.telemetry.events.exporter.Exporter;
import io.confluent.shaded.io.confluent.telemetry.events.exporter.kafka.EventAsyncKafkaExporter;
import io.confluent.telemetry.api.events.Event;
import io.confluent.telemetry.api.events.EventEmitter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.kafka.common.Configurable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Event Emitter which exports {@link Event} via
 * the configured {@link Exporter} / runtime
 */
public class EventEmitterImpl
    implements EventEmitter, Configurable {
  private static final Logger log = LoggerFactory.getLogger(EventEmitterImpl.class);

  /**
   * Replaced wholesale by setEventLabels and applied to every event passed to emit.
   */
  private Map<String, String> eventLabels = new HashMap<>();

  /**
   * configuration derived from caller.
   */
  private EventEmitterConfig eventEmitterConfig;

  private final List<Exporter<Event>> eventExporters = new ArrayList<>(0);

  public EventEmitterImpl(Map<String, ?> configs) {
    configure(configs);
  }

  @Override
  public void emit(Event event) throws RuntimeException {
    // add all the labels associated with the EventEmitter to the Event.
    for (String key : eventLabels.keySet()) {
      // The caller's event is modified in place, and an extension with the same key is
      // overwritten.
      event.setExtension(key, eventLabels.get(key));
    }
    // An exception from one exporter propagates and keeps the later exporters in the list from
    // receiving the event.
    eventExporters.forEach(eventExporter -> eventExporter.emit(event));
  }

  public void setEventLabels(Map<String, String> labels) {
    // Earlier labels are cleared first, so each call replaces the labels rather than merging them.
    eventLabels.clear();
    for (Map.Entry<String, String> entry : labels.entrySet()) {
      if (Event.isValidExtensionName(entry.getKey())) {
        eventLabels.put(entry.getKey(), entry.getValue());
      } else {
        log.trace("Invalid event extension, {}:{}", entry.getKey(), entry.getValue());
        if (entry.getKey().length() > 20) {
          log.trace(
              "Cannot convert event extension that is longer than 20 -> dropping label ({}:{})"
                  + " because cloudevent spec disallows extensions with key longer than 20 chars",
              entry.getKey(),
              entry.getValue());
        } else {
          // For example, the key Env_Name-1 becomes envname1; if two keys convert to the same
          // string, the one iterated later overwrites the other.
          eventLabels.put(convertExtension(entry.getKey()), entry.getValue());
        }
      }
    }
  }

  // keeps only letters (lowercased) and digits
  private String convertExtension(String ext) {
    char[] arr = ext.toCharArray();
    StringBuilder strb = new StringBuilder();
    for (char c : arr) {
      // isAlphabetic and isDigit accept Unicode letters and digits, not only ASCII ones.
      if (Character.isAlphabetic(c)) {
        strb.append(Character.toLowerCase(c));
      } else if (Character.isDigit(c)) {
        strb.append(c);
      }
    }
    return strb.toString();
  }

  @Override
  public void configure(Map<String, ?> configs) {
    // Instantiate the kafka-exporter.
    this.eventEmitterConfig = new EventEmitterConfig(configs);
    Map<String, Map<String, Object>> eventExporterConfigs =
        eventEmitterConfig.getNonInternalExporterConfigs(EventEmitterConfig.EventType.events);
    if (eventExporterConfigs == null || eventExporterConfigs.isEmpty()) {
      return;
    }

    // Exporters are appended without clearing the list, so each configure call adds to the
    // exporters already created.
    for (Map.Entry<String, Map<String, Object>> entry : eventExporterConfigs.entrySet()) {
      if (eventEmitterConfig.isKafkaExporter(entry.getValue())) {
        EventAsyncKafkaExporter ke = new EventAsyncKafkaExporter();
        ke.configure(entry.getValue());
        eventExporters.add(ke);
      }
    }

  }

  @Override
  public void close() {
    eventExporters.forEach(
        exporter -> {
          try {
            log.info("Closing exporter {}", exporter.getClass().getCanonicalName());
            // Failures are caught and logged per exporter, so the remaining exporters are still
            // closed.
            exporter.close();
          } catch (Exception e) {
            log.error("Error when closing " + exporter.getClass().getCanonicalName(), e);
          }
        }
    );
  }
}
