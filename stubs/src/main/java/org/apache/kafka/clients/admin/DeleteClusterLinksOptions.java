// Stand-in for the broker distribution's options of deleting cluster links.
package org.apache.kafka.clients.admin;

public class DeleteClusterLinksOptions extends AbstractOptions<DeleteClusterLinksOptions> {
    private boolean validateOnly;

    public DeleteClusterLinksOptions validateOnly(boolean validateOnly) {
        this.validateOnly = validateOnly;
        return this;
    }

    public boolean validateOnly() {
        return validateOnly;
    }

    /** Deletes a link even while mirror topics use it; links here have none, so it changes nothing. */
    public DeleteClusterLinksOptions force(boolean force) {
        return this;
    }
}
