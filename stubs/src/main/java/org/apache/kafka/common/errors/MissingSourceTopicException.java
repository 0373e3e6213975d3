// Stand-in for the broker distribution's error for a source topic that does not exist.
package org.apache.kafka.common.errors;

public class MissingSourceTopicException extends ApiException {
    public MissingSourceTopicException(String message, Throwable cause) {
        super(message, cause);
    }
}
