/*
 * Wraps the map found under the JSON "keys" property, keyed by API key, whose values Jackson
 * parses as config entries. The map is stored and returned as given, and equality and hashing are
 * the map's own.
 */
package io.confluent.kafka.server.plugins.auth;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;
import java.util.Objects;

/**
 * The API keys of one secrets message, read from {"keys": {"<api key>": {...}}}, by API key.
 */
public class MultiTenantSaslSecrets {
    private final Map<String, MultiTenantSaslConfigEntry> entries;

    @JsonCreator
    public MultiTenantSaslSecrets(
        @JsonProperty(value = "keys", required = true) Map<String, MultiTenantSaslConfigEntry> entries) {
        // An explicit null for "keys" throws here, while an empty JSON object gives an empty map
        // and is accepted.
        this.entries = Objects.requireNonNull(entries, "keys");
    }

    public Map<String, MultiTenantSaslConfigEntry> entries() {
        return entries;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MultiTenantSaslSecrets && entries.equals(((MultiTenantSaslSecrets) o).entries);
    }

    @Override
    public int hashCode() {
        return entries.hashCode();
    }
}
