/*
 * Immutable value for one cluster link, built only through the static create. No setters exist,
 * and the topics list is a Guava ImmutableList, so a built Link cannot change.
 */
package io.confluent.kafkarest.entities;

import com.google.common.collect.ImmutableList;

import java.util.Objects;
import java.util.UUID;

/**
 * A cluster link: its name, the remote cluster's id, its id and the topics it mirrors.
 */
public final class Link {

  private final String linkName;
  private final String clusterId;
  private final UUID linkId;
  private final ImmutableList<String> topics;

  private Link(String linkName, String clusterId, UUID linkId, ImmutableList<String> topics) {
    this.linkName = Objects.requireNonNull(linkName);
    // clusterId is the only field that may be null; each of the other three throws
    // NullPointerException on null.
    this.clusterId = clusterId;
    this.linkId = Objects.requireNonNull(linkId);
    this.topics = Objects.requireNonNull(topics);
  }

  public static Link create(
      String linkName, String clusterId, UUID linkId, ImmutableList<String> topics) {
    return new Link(linkName, clusterId, linkId, topics);
  }

  public String getLinkName() {
    return linkName;
  }

  public String getClusterId() {
    return clusterId;
  }

  public UUID getLinkId() {
    return linkId;
  }

  public ImmutableList<String> getTopics() {
    return topics;
  }
}
