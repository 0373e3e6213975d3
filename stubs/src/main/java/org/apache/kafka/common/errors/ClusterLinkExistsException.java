// Stand-in for the broker distribution's error for a cluster link that already exists.
package org.apache.kafka.common.errors;

public class ClusterLinkExistsException extends ApiException {
    public ClusterLinkExistsException(String message) {
        super(message);
    }
}
