package io.confluent.shaded.io.confluent.telemetry.events.exporter;

/**
 * Sends each emitted item to one destination.
 */
public interface Exporter<T> extends AutoCloseable {

  void emit(T item);
}
