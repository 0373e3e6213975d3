// Stand-in for the broker's configuration (kafka.server.KafkaConfig of the broker program that
// loads the API-key store): only the members the store and its callers use.
package kafka.server;

import java.util.HashMap;
import java.util.Map;

public class KafkaConfig {
    public static final String BROKER_SESSION_UUID_PROP = "broker.session.uuid";
    public static final String CLOSE_CONNECTIONS_ON_CREDENTIAL_DELETE_PROP =
        "confluent.close.connections.on.credential.delete";

    private final Map<String, Object> props;

    public KafkaConfig(Map<String, ?> props) {
        this.props = new HashMap<>(props);
    }

    public static String BrokerIdProp() {
        return "broker.id";
    }

    public String brokerSessionUuid() {
        return (String) props.get(BROKER_SESSION_UUID_PROP);
    }

    public boolean closeConnectionsOnCredentialDelete() {
        return Boolean.parseBoolean(String.valueOf(props.get(CLOSE_CONNECTIONS_ON_CREDENTIAL_DELETE_PROP)));
    }
}
