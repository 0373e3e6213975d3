// Stand-in for the broker distribution's options of listing cluster links.
package org.apache.kafka.clients.admin;

public class ListClusterLinksOptions extends AbstractOptions<ListClusterLinksOptions> {
    private boolean includeTopics;

    public ListClusterLinksOptions includeTopics(boolean includeTopics) {
        this.includeTopics = includeTopics;
        return this;
    }

    public boolean includeTopics() {
        return includeTopics;
    }
}
