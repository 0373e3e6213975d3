// Stand-in for the REST host's future helpers.
package io.confluent.kafkarest.common;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Function;

public final class CompletableFutures {
    private CompletableFutures() {
    }

    /** Replaces a failure of the given type (unwrapped from CompletionException) by the fallback's future. */
    public static <T, E extends Throwable> CompletableFuture<T> catchingCompose(
        CompletableFuture<T> future, Class<E> exceptionClass, Function<? super E, CompletableFuture<T>> fallback) {
        CompletableFuture<T> result = new CompletableFuture<>();
        future.whenComplete((value, error) -> {
            Throwable cause = error instanceof CompletionException && error.getCause() != null ? error.getCause() : error;
            if (error == null) {
                result.complete(value);
            } else if (exceptionClass.isInstance(cause)) {
                try {
                    fallback.apply(exceptionClass.cast(cause)).whenComplete((v, e) -> {
                        if (e != null) {
                            result.completeExceptionally(e);
                        } else {
                            result.complete(v);
                        }
                    });
                } catch (RuntimeException e) {
                    result.completeExceptionally(e);
                }
            } else {
                result.completeExceptionally(cause);
            }
        });
        return result;
    }
}
