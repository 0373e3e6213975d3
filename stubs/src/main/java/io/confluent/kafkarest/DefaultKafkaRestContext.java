// Stand-in for the REST host's default context: an Admin made lazily from the config's client
// settings. The v2 producer pool and consumer manager are not part of this stand-in.
package io.confluent.kafkarest;

import io.confluent.kafkarest.v2.KafkaConsumerManager;

import org.apache.kafka.clients.admin.Admin;

public class DefaultKafkaRestContext implements KafkaRestContext {
    private final KafkaRestConfig config;
    private Admin admin;

    public DefaultKafkaRestContext(KafkaRestConfig config) {
        this.config = config;
    }

    @Override
    public KafkaRestConfig getConfig() {
        return config;
    }

    @Override
    public ProducerPool getProducerPool() {
        throw new UnsupportedOperationException("v2 producers are not part of this REST host stand-in");
    }

    @Override
    public KafkaConsumerManager getKafkaConsumerManager() {
        throw new UnsupportedOperationException("v2 consumers are not part of this REST host stand-in");
    }

    @Override
    public synchronized Admin getAdmin() {
        if (admin == null) {
            admin = Admin.create(config.getAdminProperties());
        }
        return admin;
    }

    @Override
    public synchronized void shutdown() {
        if (admin != null) {
            admin.close();
            admin = null;
        }
    }
}
