/*
 * Immutable implementation of LinkData that holds kind, metadata, source cluster id, link name,
 * link id and topic list. Its getters carry the JSON property names, and equals, hashCode and
 * toString work field by field. Instances are made only through the nested Builder. Its setters
 * reject null at once, and build() then checks that every property was set before calling the
 * private constructor. Since every field is therefore non-null, equals and hashCode dereference
 * fields without null checks.
 */
package io.confluent.kafkarest.entities.v3;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableList;

import java.util.UUID;

final class AutoValue_LinkData extends LinkData {

  private final String kind;

  private final Resource.Metadata metadata;

  private final String sourceClusterId;

  private final String linkName;

  private final UUID linkId;

  private final ImmutableList<String> topics;

  /**
   * Private, so build() is the only way in; the list and metadata references are stored as given.
   */
  private AutoValue_LinkData(
      String kind,
      Resource.Metadata metadata,
      String sourceClusterId,
      String linkName,
      UUID linkId,
      ImmutableList<String> topics) {
    this.kind = kind;
    this.metadata = metadata;
    this.sourceClusterId = sourceClusterId;
    this.linkName = linkName;
    this.linkId = linkId;
    this.topics = topics;
  }

  @JsonProperty("kind")
  @Override
  public String getKind() {
    return kind;
  }

  @JsonProperty("metadata")
  @Override
  public Resource.Metadata getMetadata() {
    return metadata;
  }

  @JsonProperty("source_cluster_id")
  @Override
  public String getSourceClusterId() {
    return sourceClusterId;
  }

  @JsonProperty("link_name")
  @Override
  public String getLinkName() {
    return linkName;
  }

  @JsonProperty("link_id")
  @Override
  public UUID getLinkId() {
    return linkId;
  }

  /**
   * The JSON name topic_names differs from the Java property name topics.
   */
  @JsonProperty("topic_names")
  @Override
  public ImmutableList<String> getTopics() {
    return topics;
  }

  @Override
  public String toString() {
    return "LinkData{"
        + "kind=" + kind + ", "
        + "metadata=" + metadata + ", "
        + "sourceClusterId=" + sourceClusterId + ", "
        + "linkName=" + linkName + ", "
        + "linkId=" + linkId + ", "
        + "topics=" + topics
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    // Identity shortcut; a null argument fails the instanceof test below and returns false.
    if (o == this) {
      return true;
    }
    // Compares against any LinkData through its getters, not only this class, so another LinkData
    // with equal property values is equal.
    if (o instanceof LinkData) {
      LinkData that = (LinkData) o;
      return this.kind.equals(that.getKind())
          && this.metadata.equals(that.getMetadata())
          && this.sourceClusterId.equals(that.getSourceClusterId())
          && this.linkName.equals(that.getLinkName())
          && this.linkId.equals(that.getLinkId())
          && this.topics.equals(that.getTopics());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Starts at 1, then for each field in declaration order multiplies by the constant and XORs in
    // that field's hash; int overflow wraps silently, and reordering fields changes every hash.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= kind.hashCode();
    h$ *= 1000003;
    h$ ^= metadata.hashCode();
    h$ *= 1000003;
    h$ ^= sourceClusterId.hashCode();
    h$ *= 1000003;
    h$ ^= linkName.hashCode();
    h$ *= 1000003;
    h$ ^= linkId.hashCode();
    h$ *= 1000003;
    h$ ^= topics.hashCode();
    return h$;
  }

  static final class Builder extends LinkData.Builder {
    private String kind;
    private Resource.Metadata metadata;
    private String sourceClusterId;
    private String linkName;
    private UUID linkId;
    private ImmutableList<String> topics;
    Builder() {
    }
    /**
     * Each setter throws on null right away, so the null checks in build() only catch properties
     * that were never set.
     */
    @Override
    public LinkData.Builder setKind(String kind) {
      if (kind == null) {
        throw new NullPointerException("Null kind");
      }
      this.kind = kind;
      return this;
    }
    @Override
    public LinkData.Builder setMetadata(Resource.Metadata metadata) {
      if (metadata == null) {
        throw new NullPointerException("Null metadata");
      }
      this.metadata = metadata;
      return this;
    }
    @Override
    public LinkData.Builder setSourceClusterId(String sourceClusterId) {
      if (sourceClusterId == null) {
        throw new NullPointerException("Null sourceClusterId");
      }
      this.sourceClusterId = sourceClusterId;
      return this;
    }
    @Override
    public LinkData.Builder setLinkName(String linkName) {
      if (linkName == null) {
        throw new NullPointerException("Null linkName");
      }
      this.linkName = linkName;
      return this;
    }
    @Override
    public LinkData.Builder setLinkId(UUID linkId) {
      if (linkId == null) {
        throw new NullPointerException("Null linkId");
      }
      this.linkId = linkId;
      return this;
    }
    @Override
    public LinkData.Builder setTopics(ImmutableList<String> topics) {
      if (topics == null) {
        throw new NullPointerException("Null topics");
      }
      this.topics = topics;
      return this;
    }
    @Override
    public LinkData build() {
      // Collects every unset property name, each with a leading space; with kind and topics unset
      // the message is "Missing required properties: kind topics".
      String missing = "";
      if (this.kind == null) {
        missing += " kind";
      }
      if (this.metadata == null) {
        missing += " metadata";
      }
      if (this.sourceClusterId == null) {
        missing += " sourceClusterId";
      }
      if (this.linkName == null) {
        missing += " linkName";
      }
      if (this.linkId == null) {
        missing += " linkId";
      }
      if (this.topics == null) {
        missing += " topics";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_LinkData(
          this.kind,
          this.metadata,
          this.sourceClusterId,
          this.linkName,
          this.linkId,
          this.topics);
    }
  }

}
