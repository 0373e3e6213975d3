// Stand-in for the broker's session registry (kafka.server.BrokerSession): one session per broker
// session uuid, which hands deleted credentials to the broker's connection handling.
package kafka.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.apache.kafka.common.network.PublicCredential;

public class BrokerSession {
    private static final Map<String, BrokerSession> SESSIONS = new ConcurrentHashMap<>();

    private final KafkaConfig config;
    private final Consumer<PublicCredential> credentialDeleteHandler;

    private BrokerSession(KafkaConfig config, Consumer<PublicCredential> credentialDeleteHandler) {
        this.config = config;
        this.credentialDeleteHandler = credentialDeleteHandler;
    }

    public static BrokerSession addSession(KafkaConfig config, Consumer<PublicCredential> credentialDeleteHandler) {
        BrokerSession session = new BrokerSession(config, credentialDeleteHandler);
        SESSIONS.put(config.brokerSessionUuid(), session);
        return session;
    }

    public static BrokerSession session(String brokerSessionUuid) {
        return SESSIONS.get(brokerSessionUuid);
    }

    /** Closes the credential's connections only when the broker is configured to. */
    public void handleCredentialDelete(PublicCredential credential) {
        if (config.closeConnectionsOnCredentialDelete()) {
            credentialDeleteHandler.accept(credential);
        }
    }
}
