/*
 * Translates cluster-link failures of an admin future into JAX-RS client-error exceptions.
 */
package io.confluent.kafkarest.controllers;

import io.confluent.kafkarest.common.CompletableFutures;

import java.util.concurrent.CompletableFuture;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.ClientErrorException;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.core.Response.Status;

import org.apache.kafka.common.errors.ClusterLinkExistsException;
import org.apache.kafka.common.errors.ClusterLinkNotFoundException;
import org.apache.kafka.common.errors.InvalidClusterLinkException;

final class ErrorUtils {

  private ErrorUtils() {
  }

  /**
   * The admin's unknown-link, duplicate-link and invalid-link failures become 404, 409 and 400.
   */
  static <T> CompletableFuture<T> catchClusterLinkingExceptions(CompletableFuture<T> future) {
    // The three catchingCompose calls are chained, each taking the previous stage's future and
    // handling one exception class.
    CompletableFuture<T> notFound = CompletableFutures.catchingCompose(
        future, ClusterLinkNotFoundException.class,
        e -> {
          // Each handler keeps the admin exception's message as the response message and the
          // exception itself as the cause.
          throw new NotFoundException(e.getMessage(), e);
        });
    CompletableFuture<T> exists = CompletableFutures.catchingCompose(
        notFound, ClusterLinkExistsException.class,
        e -> {
          // A duplicate link has no dedicated JAX-RS subclass, so the generic client error is
          // built with status CONFLICT.
          throw new ClientErrorException(e.getMessage(), Status.CONFLICT, e);
        });
    return CompletableFutures.catchingCompose(
        exists, InvalidClusterLinkException.class,
        e -> {
          throw new BadRequestException(e.getMessage(), e);
        });
  }
}
