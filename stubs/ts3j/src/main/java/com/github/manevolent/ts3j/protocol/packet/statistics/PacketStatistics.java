// Stand-in for the protocol library, written for this client: only what the client calls.
package com.github.manevolent.ts3j.protocol.packet.statistics;

import java.util.ArrayDeque;
import java.util.Deque;

/** Counts of the lines (packets) and bytes sent and received for one kind of packet. */
public class PacketStatistics {

    private static final long SECOND_NANOS = 1_000_000_000L;
    private static final long MINUTE_NANOS = 60 * SECOND_NANOS;

    private final Direction sent = new Direction();
    private final Direction received = new Direction();

    /** Records one packet of {@code bytes} sent. */
    public void addSent(int bytes) { sent.add(bytes); }

    /** Records one packet of {@code bytes} received. */
    public void addReceived(int bytes) { received.add(bytes); }

    public long getSentPackets() { return sent.packets(); }
    public long getReceivedPackets() { return received.packets(); }
    public long getSentBytes() { return sent.bytes(); }
    public long getReceivedBytes() { return received.bytes(); }
    public long getSentBytesLastSecond() { return sent.bytesWithin(SECOND_NANOS); }
    public long getReceivedBytesLastSecond() { return received.bytesWithin(SECOND_NANOS); }
    public long getSentBytesLastMinute() { return sent.bytesWithin(MINUTE_NANOS) / 60; }
    public long getReceivedBytesLastMinute() { return received.bytesWithin(MINUTE_NANOS) / 60; }

    /** Totals of one direction, plus the packets of the last minute as (time, bytes). */
    private static final class Direction {
        private long packets;
        private long bytes;
        private final Deque<long[]> recent = new ArrayDeque<>();

        synchronized void add(int size) {
            long now = System.nanoTime();
            packets++;
            bytes += size;
            recent.addLast(new long[] {now, size});
            while (now - recent.peekFirst()[0] > MINUTE_NANOS) recent.removeFirst();
        }

        synchronized long packets() { return packets; }

        synchronized long bytes() { return bytes; }

        synchronized long bytesWithin(long nanos) {
            long now = System.nanoTime();
            long sum = 0;
            for (long[] p : recent) {
                if (now - p[0] <= nanos) sum += p[1];
            }
            return sum;
        }
    }
}
