// Stand-in for the broker distribution's error for a cluster link request that is not valid.
package org.apache.kafka.common.errors;

public class InvalidClusterLinkException extends ApiException {
    public InvalidClusterLinkException(String message) {
        super(message);
    }
}
