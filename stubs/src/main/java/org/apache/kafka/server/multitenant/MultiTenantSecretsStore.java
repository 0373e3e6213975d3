// Stand-in for the broker's plug-in interface of a multi-tenant secrets store.
package org.apache.kafka.server.multitenant;

import java.util.Map;

public interface MultiTenantSecretsStore {
    void configure(Map<String, ?> config);

    void close(String brokerSessionUuid);
}
