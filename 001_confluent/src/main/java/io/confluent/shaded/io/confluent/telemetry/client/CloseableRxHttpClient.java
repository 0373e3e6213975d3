/*
 * Wraps an AsyncHttpClient so requests become lazy Single values. prepare sends nothing until a
 * subscription arrives, each subscription starts its own execution, and close closes the wrapped
 * client.
 */
package io.confluent.shaded.io.confluent.telemetry.client;

import io.reactivex.Single;

import java.io.Closeable;
import java.io.IOException;

import org.asynchttpclient.AsyncCompletionHandler;
import org.asynchttpclient.AsyncHttpClient;
import org.asynchttpclient.ListenableFuture;
import org.asynchttpclient.Request;
import org.asynchttpclient.Response;

/**
 * An AsyncHttpClient seen through RxJava: each subscription to a prepared request sends it once,
 * and disposing the subscription cancels the request in flight.
 */
public class CloseableRxHttpClient implements Closeable {

  private final AsyncHttpClient client;

  public CloseableRxHttpClient(AsyncHttpClient client) {
    this.client = client;
  }

  public Single<Response> prepare(Request request) {
    // Runs once per subscriber, so subscribing twice to the same Single sends the request twice.
    return Single.create(emitter -> {
      ListenableFuture<Response> future = client.executeRequest(request,
          new AsyncCompletionHandler<Response>() {
            @Override
            public Response onCompleted(Response response) {
              emitter.onSuccess(response);
              return response;
            }

            @Override
            public void onThrowable(Throwable t) {
              // tryOnError, unlike onError, does not report the error as undeliverable when the
              // subscriber is already disposed, for example when a cancellation makes the request
              // fail.
              emitter.tryOnError(t);
            }
          });
      // Disposing the subscription cancels the in-flight future with interruption.
      emitter.setCancellable(() -> future.cancel(true));
    });
  }

  @Override
  public void close() throws IOException {
    client.close();
  }
}
