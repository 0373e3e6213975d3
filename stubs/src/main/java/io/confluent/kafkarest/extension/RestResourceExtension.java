// Stand-in for the REST host's plug-in interface: an extension registers its parts on the host's
// Jersey application and cleans up when the host stops.
package io.confluent.kafkarest.extension;

import io.confluent.kafkarest.KafkaRestConfig;

import javax.ws.rs.core.Configurable;

public interface RestResourceExtension {
    void register(Configurable<?> config, KafkaRestConfig kafkaRestConfig);

    void clean();
}
