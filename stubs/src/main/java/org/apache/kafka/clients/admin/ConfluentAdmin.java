// Stand-in for the broker distribution's admin client extension: only the cluster-link and
// replica-status calls the REST extensions make. See ConfluentAdminImpl for how it answers them.
package org.apache.kafka.clients.admin;

import java.util.Collection;
import java.util.Properties;
import java.util.Set;

import org.apache.kafka.common.TopicPartition;

public interface ConfluentAdmin extends AutoCloseable {
    static ConfluentAdmin create(Properties props) {
        return new ConfluentAdminImpl(props);
    }

    ListClusterLinksResult listClusterLinks(ListClusterLinksOptions options);

    CreateClusterLinksResult createClusterLinks(Collection<NewClusterLink> clusterLinks, CreateClusterLinksOptions options);

    DeleteClusterLinksResult deleteClusterLinks(Collection<String> linkNames, DeleteClusterLinksOptions options);

    ReplicaStatusResult replicaStatus(Set<TopicPartition> partitions, ReplicaStatusOptions options);

    @Override
    void close();
}
