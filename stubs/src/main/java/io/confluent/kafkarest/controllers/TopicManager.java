// Stand-in for the REST host's topic controller interface.
package io.confluent.kafkarest.controllers;

import io.confluent.kafkarest.entities.Topic;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

public interface TopicManager {
    /** Empty when the cluster has no such topic. */
    CompletableFuture<Optional<Topic>> getTopic(String clusterId, String topicName);
}
