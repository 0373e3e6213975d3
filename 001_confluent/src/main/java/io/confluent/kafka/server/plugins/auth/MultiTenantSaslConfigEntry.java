/*
 * Holds one API key's SASL settings parsed from JSON. Jackson calls the annotated constructor with
 * the five snake_case properties, and each getter hands its value back unchanged. Equality and
 * hashing cover all five fields, so two entries with equal values match as map values or set
 * members.
 */
package io.confluent.kafka.server.plugins.auth;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * One API key's entry. Every field is required and non-null, so a message missing one fails to
 * parse.
 */
public class MultiTenantSaslConfigEntry {
    private final String userId;
    private final String logicalClusterId;
    private final String saslMechanism;
    private final String hashedSecret;
    private final String hashFunction;

    /**
     * Jackson builds instances only through this constructor, since the final fields have no
     * setters to fill.
     */
    @JsonCreator
    public MultiTenantSaslConfigEntry(
        @JsonProperty(value = "user_id", required = true) String userId,
        @JsonProperty(value = "logical_cluster_id", required = true) String logicalClusterId,
        @JsonProperty(value = "sasl_mechanism", required = true) String saslMechanism,
        @JsonProperty(value = "hashed_secret", required = true) String hashedSecret,
        @JsonProperty(value = "hash_function", required = true) String hashFunction) {
        // A null for any field throws NullPointerException with that property's JSON name as the
        // message, so a built entry holds no nulls.
        this.userId = Objects.requireNonNull(userId, "user_id");
        this.logicalClusterId = Objects.requireNonNull(logicalClusterId, "logical_cluster_id");
        this.saslMechanism = Objects.requireNonNull(saslMechanism, "sasl_mechanism");
        this.hashedSecret = Objects.requireNonNull(hashedSecret, "hashed_secret");
        this.hashFunction = Objects.requireNonNull(hashFunction, "hash_function");
    }

    public String userId() {
        return userId;
    }

    public String logicalClusterId() {
        return logicalClusterId;
    }

    public String saslMechanism() {
        return saslMechanism;
    }

    public String hashedSecret() {
        return hashedSecret;
    }

    public String hashFunction() {
        return hashFunction;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof is false for null, so equals(null) returns false without a separate check.
        if (!(o instanceof MultiTenantSaslConfigEntry)) {
            return false;
        }
        MultiTenantSaslConfigEntry that = (MultiTenantSaslConfigEntry) o;
        // Fields are compared directly because the constructor has already rejected null for each
        // of them.
        return userId.equals(that.userId) && logicalClusterId.equals(that.logicalClusterId)
            && saslMechanism.equals(that.saslMechanism) && hashedSecret.equals(that.hashedSecret)
            && hashFunction.equals(that.hashFunction);
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, so equal entries get equal hashes.
        return Objects.hash(userId, logicalClusterId, saslMechanism, hashedSecret, hashFunction);
    }
}
