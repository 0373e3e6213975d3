// Stand-in for the multi-tenant plug-ins' helpers: reads the broker session uuid from the broker config.
package io.confluent.kafka.multitenant.utils;

import java.util.Map;

import kafka.server.KafkaConfig;

public final class Utils {
    private Utils() {
    }

    public static String getBrokerSessionUuid(Map<String, ?> config) {
        return (String) config.get(KafkaConfig.BROKER_SESSION_UUID_PROP);
    }
}
