// Stand-in for the broker distribution's error for a cluster link that does not exist.
package org.apache.kafka.common.errors;

public class ClusterLinkNotFoundException extends ApiException {
    public ClusterLinkNotFoundException(String message) {
        super(message);
    }
}
