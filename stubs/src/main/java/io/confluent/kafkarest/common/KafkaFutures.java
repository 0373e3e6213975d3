// Stand-in for the REST host's bridge from Kafka's futures to CompletableFuture.
package io.confluent.kafkarest.common;

import java.util.concurrent.CompletableFuture;

import org.apache.kafka.common.KafkaFuture;

public final class KafkaFutures {
    private KafkaFutures() {
    }

    public static <T> CompletableFuture<T> toCompletableFuture(KafkaFuture<T> kafkaFuture) {
        CompletableFuture<T> future = new CompletableFuture<>();
        kafkaFuture.whenComplete((value, error) -> {
            if (error != null) {
                future.completeExceptionally(error);
            } else {
                future.complete(value);
            }
        });
        return future;
    }
}
