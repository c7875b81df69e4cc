package com.talravik.net;

import java.util.ArrayList;
import java.util.List;

/**
 * Mutable snapshot of a connection's ping and traffic. {@link #self} distinguishes our own
 * connection info from a remote client's. Unknown values are -1.
 */
public final class ConnectionStats {

    /** The traffic kinds reported separately. */
    public enum Kind {
        KEEPALIVE,
        CONTROL,
        SPEECH
    }

    /** Per-kind traffic counters. */
    public static final class KindStats {
        public final Kind kind;
        /**
         * Every counter starts at -1 for "not reported", so a real measured 0 stays
         * distinguishable from a missing value.
         */
        public double packetLoss = -1;
        public long packetsSent = -1;
        public long packetsReceived = -1;
        public long bytesSent = -1;
        public long bytesReceived = -1;
        public long bandwidthSentLastSecond = -1;
        public long bandwidthReceivedLastSecond = -1;
        public long bandwidthSentLastMinute = -1;
        public long bandwidthReceivedLastMinute = -1;

        public KindStats(Kind kind) {
            this.kind = kind;
        }
    }

    /** Nickname of the described connection (the local client, or a remote one). */
    public String nickname = "";
    /** True when this describes our own connection. */
    public boolean self;

    public String ip = "";
    public String version = "";
    public String platform = "";
    public int clientId;
    public long connectedTimeMs = -1;
    public long idleTimeMs = -1;

    /** Ping in ms; -1 if not yet measured. */
    public double pingMs = -1;
    public double pingDeviationMs = -1;
    public double packetLoss = -1;
    public long filetransferBandwidthSent = -1;
    public long filetransferBandwidthReceived = -1;

    // Per-kind breakdown.
    public final List<KindStats> perKind = new ArrayList<>();
    public boolean live;

    // Overall traffic rate (bytes).
    public long bandwidthSentLastSecond = -1;
    public long bandwidthReceivedLastSecond = -1;
    public long bandwidthSentLastMinute = -1;
    public long bandwidthReceivedLastMinute = -1;

    // Totals.
    public long packetsSentTotal = -1;
    public long packetsReceivedTotal = -1;
    public long bytesSentTotal = -1;
    public long bytesReceivedTotal = -1;

    /** True when at least one per-kind breakdown is present. */
    public boolean hasBreakdown() {
        // True as soon as getOrCreateKind has run, even if every counter in that entry is still
        // -1.
        return !perKind.isEmpty();
    }

    /** The entry for {@code kind}, or null if not reported. */
    public KindStats kind(Kind kind) {
        // Returns the first match. Entries added only through getOrCreateKind stay unique per
        // kind, so there are at most three.
        for (KindStats k : perKind) {
            if (k.kind == kind) {
                return k;
            }
        }
        return null;
    }

    /** Set-or-get the entry for {@code kind}, creating it on first use. */
    public KindStats getOrCreateKind(Kind kind) {
        // Look up first so there is at most one entry per kind. A second entry added straight to
        // perKind would be shadowed by kind().
        KindStats existing = kind(kind);
        if (existing != null) {
            return existing;
        }
        KindStats created = new KindStats(kind);
        perKind.add(created);
        return created;
    }
}
