// Stand-in for Kafka Connect's completion callback, as the API-key store's KafkaBasedLog calls it.
package org.apache.kafka.connect.util;

public interface Callback<V> {
    void onCompletion(Throwable error, V result);
}
