/*
 * Abstract resource type for a cluster link, with JSON names and a builder whose kind is preset to
 * "KafkaLinkData". fromLinkData and fromLink copy link name, source cluster id, link id and topics
 * into a fresh builder. They leave metadata unset, so callers must set it or build() throws
 * IllegalStateException.
 */
package io.confluent.kafkarest.entities.v3;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;
import com.google.common.collect.ImmutableList;

import io.confluent.kafkarest.entities.Link;

import java.util.UUID;

@AutoValue
public abstract class LinkData extends Resource {

  LinkData() {}

  @JsonProperty("source_cluster_id")
  public abstract String getSourceClusterId();

  @JsonProperty("link_name")
  public abstract String getLinkName();

  @JsonProperty("link_id")
  public abstract UUID getLinkId();

  @JsonProperty("topic_names")
  public abstract ImmutableList<String> getTopics();

  public static Builder builder() {
    return new AutoValue_LinkData.Builder()
        .setKind("KafkaLinkData");
  }

  /**
   * The source's kind and metadata are not copied; kind resets to the preset value.
   */
  public static Builder fromLinkData(LinkData linkData) {
    return builder()
        .setLinkName(linkData.getLinkName())
        .setSourceClusterId(linkData.getSourceClusterId())
        .setLinkId(linkData.getLinkId())
        .setTopics(linkData.getTopics());
  }

  /**
   * The link's cluster id becomes the source cluster id.
   */
  public static Builder fromLink(Link link) {
    return builder()
        .setLinkName(link.getLinkName())
        .setSourceClusterId(link.getClusterId())
        .setLinkId(link.getLinkId())
        .setTopics(link.getTopics());
  }

  /**
   * Jackson entry point; kind from JSON overrides the preset, and any absent property is null, so
   * its setter throws NullPointerException.
   */
  @JsonCreator
  static LinkData fromJson(
      @JsonProperty("kind") String kind,
      @JsonProperty("metadata") Resource.Metadata metadata,
      @JsonProperty("source_cluster_id") String clusterId,
      @JsonProperty("link_name") String linkName,
      @JsonProperty("link_id") UUID linkId,
      @JsonProperty("topic_names") ImmutableList<String> topics) {
    return LinkData.builder()
        .setKind(kind)
        .setMetadata(metadata)
        .setLinkName(linkName)
        .setSourceClusterId(clusterId)
        .setLinkId(linkId)
        .setTopics(topics)
        .build();
  }

  @AutoValue.Builder
  public abstract static class Builder extends Resource.Builder<Builder> {

    Builder() {}

    public abstract Builder setSourceClusterId(String sourceClusterId);

    public abstract Builder setLinkName(String linkName);

    public abstract Builder setLinkId(UUID linkId);

    public abstract Builder setTopics(ImmutableList<String> topics);

    public abstract LinkData build();
  }
}
