// Stand-in for the broker distribution's extra config constants that the API-key store uses.
package org.apache.kafka.common.config.internals;

public final class ConfluentConfigs {
    public static final long CDC_TOPIC_LOAD_TIMEOUT_MS_DEFAULT = 60_000L;

    public enum ClientType {
        CONSUMER
    }

    private ConfluentConfigs() {
    }
}
