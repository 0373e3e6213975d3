// Stand-in for the broker distribution's options of creating cluster links.
package org.apache.kafka.clients.admin;

public class CreateClusterLinksOptions extends AbstractOptions<CreateClusterLinksOptions> {
    private boolean validateOnly;
    private boolean validateLink;

    public CreateClusterLinksOptions validateOnly(boolean validateOnly) {
        this.validateOnly = validateOnly;
        return this;
    }

    public boolean validateOnly() {
        return validateOnly;
    }

    public CreateClusterLinksOptions validateLink(boolean validateLink) {
        this.validateLink = validateLink;
        return this;
    }

    public boolean validateLink() {
        return validateLink;
    }
}
