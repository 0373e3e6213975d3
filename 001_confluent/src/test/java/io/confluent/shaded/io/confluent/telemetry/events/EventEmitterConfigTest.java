/*
 * Builds EventEmitterConfig from keys under the exporter prefix and checks which exporters each
 * event type selects. The part after the prefix starts with the exporter name. Keys scoped by an
 * event type drop that scope, so audit.events.topic.name becomes topic.name for audit. The test
 * also checks that disabled exporters and the underscore-named one stay out of the non-internal
 * view.
 */
package io.confluent.shaded.io.confluent.telemetry.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import io.confluent.shaded.io.confluent.telemetry.events.EventEmitterConfig.EventType;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.kafka.common.config.ConfigException;
import org.junit.Test;

/** The rules by which EventEmitterConfig picks and merges exporter settings. */
public class EventEmitterConfigTest {
    private static final String P = "confluent.telemetry.exporter.";

    @Test
    public void selectsEnabledExportersPerEventType() {
        Map<String, Object> configs = new HashMap<>();
        // enabled is given as the string "true" here and as Boolean true for metrics; both must
        // count as enabled.
        configs.put(P + "audit.enabled", "true");
        configs.put(P + "audit.type", "kafka");
        configs.put(P + "audit.events.topic.name", "audit-events");
        configs.put(P + "audit.producer.acks", "all");
        configs.put(P + "metrics.enabled", true);
        configs.put(P + "metrics.metrics.interval", "60");
        configs.put(P + "metrics.url", "http://collector");
        configs.put(P + "off.enabled", "false");
        configs.put(P + "off.events.topic.name", "off-events");
        configs.put(P + "_internal.enabled", "true");
        configs.put(P + "_internal.events.topic.name", "internal-events");
        EventEmitterConfig config = new EventEmitterConfig(configs);

        // Only audit is expected: off is disabled, and _internal is left out of this view.
        Map<String, Map<String, Object>> events = config.getNonInternalExporterConfigs(EventType.events);
        assertEquals(Collections.singleton("audit"), events.keySet());
        Map<String, Object> audit = new HashMap<>();
        audit.put("enabled", "true");
        audit.put("type", "kafka");
        audit.put("topic.name", "audit-events");
        audit.put("producer.acks", "all");
        assertEquals(audit, events.get("audit"));
        // The enabled view also includes _internal, giving 2: audit and _internal.
        assertEquals(2, config.getEnabledExporterConfigs(EventType.events).size());

        // For metrics, two exporters are expected, with metrics.interval reduced to interval and
        // the unscoped url kept.
        Map<String, Map<String, Object>> metrics = config.getNonInternalExporterConfigs(EventType.metrics);
        assertEquals(2, metrics.size());
        assertEquals("60", metrics.get("metrics").get("interval"));
        assertEquals("http://collector", metrics.get("metrics").get("url"));
    }

    @Test
    public void metricsConfigDefinedTwiceFails() {
        Map<String, Object> configs = new HashMap<>();
        // m.metrics.url and m.url resolve to the same url setting for m, so construction must
        // throw ConfigException.
        configs.put(P + "m.enabled", "true");
        configs.put(P + "m.metrics.url", "http://a");
        configs.put(P + "m.url", "http://b");
        assertThrows(ConfigException.class, () -> new EventEmitterConfig(configs));
    }
}
