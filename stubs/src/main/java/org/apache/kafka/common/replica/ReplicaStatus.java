// Stand-in for the broker distribution's status of one replica of a partition.
package org.apache.kafka.common.replica;

public class ReplicaStatus {
    private final int brokerId;
    private final boolean isLeader;
    private final boolean isObserver;
    private final boolean isIsrEligible;
    private final boolean isInIsr;
    private final boolean isCaughtUp;
    private final long logStartOffset;
    private final long logEndOffset;
    private final long lastCaughtUpTimeMs;
    private final long lastFetchTimeMs;
    private final String linkName;

    public ReplicaStatus(int brokerId, boolean isLeader, boolean isObserver, boolean isIsrEligible, boolean isInIsr,
                         boolean isCaughtUp, long logStartOffset, long logEndOffset, long lastCaughtUpTimeMs,
                         long lastFetchTimeMs, String linkName) {
        this.brokerId = brokerId;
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

    public int brokerId() {
        return brokerId;
    }

    public boolean isLeader() {
        return isLeader;
    }

    public boolean isObserver() {
        return isObserver;
    }

    public boolean isIsrEligible() {
        return isIsrEligible;
    }

    public boolean isInIsr() {
        return isInIsr;
    }

    public boolean isCaughtUp() {
        return isCaughtUp;
    }

    public long logStartOffset() {
        return logStartOffset;
    }

    public long logEndOffset() {
        return logEndOffset;
    }

    public long lastCaughtUpTimeMs() {
        return lastCaughtUpTimeMs;
    }

    public long lastFetchTimeMs() {
        return lastFetchTimeMs;
    }

    /** The cluster link that mirrors the partition, or null. */
    public String linkName() {
        return linkName;
    }
}
