// Stand-in for the REST host's configuration: its properties, and from them the Kafka client
// settings (bootstrap.servers, and each client.<name> setting as <name>).
package io.confluent.kafkarest;

import java.util.Properties;

public class KafkaRestConfig {
    private final Properties properties;

    public KafkaRestConfig(Properties properties) {
        this.properties = properties;
    }

    public Properties getAdminProperties() {
        Properties admin = new Properties();
        for (String name : properties.stringPropertyNames()) {
            if (name.equals("bootstrap.servers")) {
                admin.put(name, properties.getProperty(name));
            } else if (name.startsWith("client.")) {
                admin.put(name.substring("client.".length()), properties.getProperty(name));
            }
        }
        return admin;
    }
}
