// Stand-in for the telemetry API's event emitter interface: what EventEmitterImpl implements.
package io.confluent.telemetry.api.events;

public interface EventEmitter extends AutoCloseable {
    void emit(Event event);

    @Override
    void close();
}
