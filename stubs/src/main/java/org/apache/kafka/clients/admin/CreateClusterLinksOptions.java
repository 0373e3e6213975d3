// Stand-in for the broker distribution's options of creating cluster links.
package org.apache.kafka.clients.admin;

public class CreateClusterLinksOptions extends AbstractOptions<CreateClusterLinksOptions> {
    private boolean validateOnly;

    public CreateClusterLinksOptions validateOnly(boolean validateOnly) {
        this.validateOnly = validateOnly;
        return this;
    }

    public boolean validateOnly() {
        return validateOnly;
    }

    /** The stand-in cannot reach a remote cluster, so there is no link to validate. */
    public CreateClusterLinksOptions validateLink(boolean validateLink) {
        return this;
    }
}
