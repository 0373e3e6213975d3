package io.confluent.kafkarest.exceptions;

import java.util.Optional;

import javax.ws.rs.NotFoundException;

/**
 * A 404 for a topic or partition that the cluster does not have, naming the ids asked for.
 */
public final class TopicPartitionNotFoundException extends NotFoundException {

  public TopicPartitionNotFoundException(
      String clusterId, String topicName, Optional<Integer> partitionId, String message) {
    super(String.format("Topic %s%s of cluster %s cannot be found.%s", topicName,
        partitionId.map(id -> " partition " + id).orElse(""), clusterId,
        message == null ? "" : " " + message));
  }
}
