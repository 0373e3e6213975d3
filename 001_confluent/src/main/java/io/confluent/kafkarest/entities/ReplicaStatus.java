/*
 * Immutable value for one replica's state, built through the static create. Jackson serializes it
 * through the annotated getters, each of which gives its field a snake_case JSON name. Only
 * linkName is marked nullable.
 */
package io.confluent.kafkarest.entities;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

/**
 * The status of one replica of a partition, as the REST API shows it.
 */
public final class ReplicaStatus {

  private final String clusterId;
  private final String topicName;
  private final int brokerId;
  private final int partitionId;
  private final boolean isLeader;
  private final boolean isObserver;
  private final boolean isIsrEligible;
  private final boolean isInIsr;
  private final boolean isCaughtUp;
  private final long logStartOffset;
  private final long logEndOffset;
  private final long lastCaughtUpTimeMs;
  private final long lastFetchTimeMs;
  /**
   * Null when the replica has no link name. The annotated getter still serializes it, so the JSON
   * carries link_name as null unless the mapper is set to omit nulls.
   */
  @Nullable private final String linkName;

  private ReplicaStatus(String clusterId, String topicName, int brokerId, int partitionId,
      boolean isLeader, boolean isObserver, boolean isIsrEligible, boolean isInIsr,
      boolean isCaughtUp, long logStartOffset, long logEndOffset, long lastCaughtUpTimeMs,
      long lastFetchTimeMs, @Nullable String linkName) {
    // No argument is checked, so a null clusterId or topicName is stored as given.
    this.clusterId = clusterId;
    this.topicName = topicName;
    this.brokerId = brokerId;
    this.partitionId = partitionId;
    this.isLeader = isLeader;
    this.isObserver = isObserver;
    this.isIsrEligible = isIsrEligible;
    this.isInIsr = isInIsr;
    this.isCaughtUp = isCaughtUp;
    this.logStartOffset = logStartOffset;
    this.logEndOffset = logEndOffset;
    this.lastCaughtUpTimeMs = lastCaughtUpTimeMs;
    this.lastFetchTimeMs = lastFetchTimeMs;
    this.linkName = linkName;
  }

  /**
   * Takes fourteen arguments in field order, with runs of booleans and longs. Swapping two of the
   * same type still compiles, for example logStartOffset and logEndOffset, so callers must keep
   * the order.
   */
  public static ReplicaStatus create(String clusterId, String topicName, int brokerId,
      int partitionId, boolean isLeader, boolean isObserver, boolean isIsrEligible,
      boolean isInIsr, boolean isCaughtUp, long logStartOffset, long logEndOffset,
      long lastCaughtUpTimeMs, long lastFetchTimeMs, @Nullable String linkName) {
    return new ReplicaStatus(clusterId, topicName, brokerId, partitionId, isLeader, isObserver,
        isIsrEligible, isInIsr, isCaughtUp, logStartOffset, logEndOffset, lastCaughtUpTimeMs,
        lastFetchTimeMs, linkName);
  }

  @JsonProperty("cluster_id")
  public String getClusterId() {
    return clusterId;
  }

  @JsonProperty("topic_name")
  public String getTopicName() {
    return topicName;
  }

  @JsonProperty("broker_id")
  public int getBrokerId() {
    return brokerId;
  }

  @JsonProperty("partition_id")
  public int getPartitionId() {
    return partitionId;
  }

  /**
   * The annotation fixes the JSON key as is_leader. Without it, Jackson would derive "leader" from
   * this is-getter, and the same applies to the other boolean getters.
   */
  @JsonProperty("is_leader")
  public boolean isLeader() {
    return isLeader;
  }

  @JsonProperty("is_observer")
  public boolean isObserver() {
    return isObserver;
  }

  @JsonProperty("is_isr_eligible")
  public boolean isIsrEligible() {
    return isIsrEligible;
  }

  @JsonProperty("is_in_isr")
  public boolean isInIsr() {
    return isInIsr;
  }

  @JsonProperty("is_caught_up")
  public boolean isCaughtUp() {
    return isCaughtUp;
  }

  /**
   * Offsets and times are longs passed through unchanged; nothing here relates the start and end
   * offsets.
   */
  @JsonProperty("log_start_offset")
  public long getLogStartOffset() {
    return logStartOffset;
  }

  @JsonProperty("log_end_offset")
  public long getLogEndOffset() {
    return logEndOffset;
  }

  @JsonProperty("last_caught_up_time_ms")
  public long getLastCaughtUpTimeMs() {
    return lastCaughtUpTimeMs;
  }

  @JsonProperty("last_fetch_time_ms")
  public long getLastFetchTimeMs() {
    return lastFetchTimeMs;
  }

  @JsonProperty("link_name")
  @Nullable
  public String getLinkName() {
    return linkName;
  }
}
