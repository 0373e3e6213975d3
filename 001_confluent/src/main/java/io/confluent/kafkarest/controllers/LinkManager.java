/*
 * Asynchronous operations on the cluster links of a cluster, each delivering its result through a
 * CompletableFuture.
 */
package io.confluent.kafkarest.controllers;

import io.confluent.kafkarest.entities.Link;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

/**
 * Cluster links of a cluster: list, get, create and delete.
 */
public interface LinkManager {

  CompletableFuture<List<Link>> listLinks(String clusterId);

  CompletableFuture<Optional<Link>> getLink(String clusterId, String linkName);

  /**
   * The two remote cluster ids are Optional because a create request may name either side. The
   * validation flags come straight from the request's query parameters.
   */
  CompletableFuture<Void> createLink(String localClusterId,
      Optional<String> sourceClusterId,
      Optional<String> destinationClusterId,
      String linkName,
      Map<String, String> configs,
      boolean validateLink,
      boolean validateOnly);

  CompletableFuture<Void> deleteLink(
      String clusterId, String linkName, boolean force, boolean validateOnly);
}
