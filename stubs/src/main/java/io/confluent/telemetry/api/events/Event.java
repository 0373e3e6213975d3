// Stand-in for the telemetry API's event: CloudEvents-style attributes (id, source, type, time),
// a data payload and extension attributes, serialised to JSON with the extensions beside the others.
package io.confluent.telemetry.api.events;

import com.fasterxml.jackson.annotation.JsonAnyGetter;

import java.time.Instant;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Pattern;

public class Event {
    private static final Pattern EXTENSION_NAME = Pattern.compile("[a-z0-9]{1,20}");

    private final String id = UUID.randomUUID().toString();
    private final String source;
    private final String type;
    private final String time = Instant.now().toString();
    private final Object data;
    private final Map<String, Object> extensions = new TreeMap<>();

    public Event(String source, String type, Object data) {
        this.source = source;
        this.type = type;
        this.data = data;
    }

    /** Extension names are lower-case ASCII letters and digits, 1 to 20 characters. */
    public static boolean isValidExtensionName(String name) {
        return name != null && EXTENSION_NAME.matcher(name).matches();
    }

    public void setExtension(String name, Object value) {
        if (!isValidExtensionName(name)) {
            throw new IllegalArgumentException("Invalid extension name: " + name);
        }
        extensions.put(name, value);
    }

    public String getSpecversion() {
        return "1.0";
    }

    public String getId() {
        return id;
    }

    public String getSource() {
        return source;
    }

    public String getType() {
        return type;
    }

    public String getTime() {
        return time;
    }

    public Object getData() {
        return data;
    }

    @JsonAnyGetter
    public Map<String, Object> getExtensions() {
        return extensions;
    }
}
