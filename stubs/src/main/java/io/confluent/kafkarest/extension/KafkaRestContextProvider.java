// Stand-in for the REST host's holder of the current request's context (per thread).
package io.confluent.kafkarest.extension;

import io.confluent.kafkarest.KafkaRestContext;

public final class KafkaRestContextProvider {
    private static final ThreadLocal<KafkaRestContext> CURRENT = new ThreadLocal<>();

    private KafkaRestContextProvider() {
    }

    public static void setCurrentContext(KafkaRestContext context) {
        CURRENT.set(context);
    }

    public static KafkaRestContext getCurrentContext() {
        return CURRENT.get();
    }

    public static void clearCurrentContext() {
        CURRENT.remove();
    }
}
