package com.talravik.audio.desktop.pipewire;

import java.lang.foreign.MemorySegment;

/**
 * A blocking byte ring sitting between a PipeWire real-time callback and an ordinary thread
 * blocked on the platform {@link com.talravik.audio.desktop.AudioCapture} /
 * {@link com.talravik.audio.desktop.AudioPlayback} API.
 *
 * <p>Unlike a sample ring it deals in bytes, so it is agnostic to whatever sample format the graph
 * settled on. {@link #put} and {@link #take} are the real-time half: they bulk-copy and never
 * wait for data or space. {@link #read} and {@link #write} block and run on the caller's thread.
 *
 * <p>When the producer outruns the consumer — capture keeps arriving while nobody reads — the
 * <em>oldest</em> data is dropped, so a long pause yields a gap rather than seconds of stale audio
 * delivered in a rush.
 */
final class PcmRing {

    /**
     * Holds count bytes from start, wrapping at the end. Capacity must be positive, or the modulo
     * in skip and put divides by zero.
     */
    private final byte[] data;

    /**
     * Wraps the same array, so copies land in data directly.
     */
    private final MemorySegment view;

    private int start;

    private int count;

    private boolean closed;

    PcmRing(int capacity) {
        this.data = new byte[capacity];
        this.view = MemorySegment.ofArray(data);
    }

    int capacity() {
        return data.length;
    }

    synchronized int available() {
        return count;
    }

    /** Drops everything queued and wakes any waiters. */
    synchronized void clear() {
        start = 0;
        count = 0;
        notifyAll();
    }

    synchronized void close() {
        closed = true;
        notifyAll();
    }

    synchronized boolean isClosed() {
        return closed;
    }

    /**
     * Appends {@code length} bytes from {@code source}. If they do not fit, the oldest bytes are
     * discarded to make room — or the incoming tail is, when more than the whole ring arrives at
     * once, keeping the most recent audio either way.
     */
    synchronized void put(MemorySegment source, long offset, int length) {
        if (closed) {
            return;
        }
        // For example, with capacity 1000, count 900 and length 300, the oldest 200 bytes go.
        int overflow = count + length - data.length;
        if (overflow > 0) {
            skip(Math.min(overflow, count));
        }
        // After the skip there is room, except for an oversized burst: keep only its tail.
        int copied = Math.min(length, data.length);
        // For example, 1500 bytes into a 1000-byte ring keeps source bytes 500 to 1499.
        long from = offset + (length - copied);

        int end = (start + count) % data.length;
        int firstChunk = Math.min(copied, data.length - end);
        MemorySegment.copy(source, from, view, end, firstChunk);
        // This copy is empty unless the write wraps.
        MemorySegment.copy(source, from + firstChunk, view, 0, copied - firstChunk);
        count += copied;
        notifyAll();
    }

    /**
     * Removes up to {@code length} bytes into {@code destination}. Never blocks.
     *
     * @return the byte count actually returned
     */
    synchronized int take(MemorySegment destination, long offset, int length) {
        // Close is not checked, so queued audio can still be drained afterwards.
        int copied = Math.min(length, count);
        int firstChunk = Math.min(copied, data.length - start);
        MemorySegment.copy(view, start, destination, offset, firstChunk);
        MemorySegment.copy(view, 0, destination, offset + firstChunk, copied - firstChunk);
        skip(copied);
        // A blocked write() or drain() waits for the backlog, which has just shrunk.
        notifyAll();
        return copied;
    }

    /** Blocks until {@code length} bytes are read, the stream closes, or the thread is interrupted. */
    synchronized int read(byte[] destination, int offset, int length) {
        MemorySegment target = MemorySegment.ofArray(destination);
        int read = 0;
        while (read < length) {
            if (count != 0) {
                read += take(target, offset + read, length - read);
            } else if (closed || !await()) {
                break;
            }
        }
        return read;
    }

    /** Blocks until {@code length} bytes are written, the stream closes, or the thread is interrupted. */
    synchronized int write(byte[] source, int offset, int length) {
        MemorySegment sourceView = MemorySegment.ofArray(source);
        int written = 0;
        while (written < length && !closed) {
            int free = data.length - count;
            // The writer waits for space instead of letting put drop queued audio. chunk never
            // exceeds free, so put never skips.
            if (free == 0) {
                if (!await()) {
                    break;
                }
                continue;
            }
            int chunk = Math.min(free, length - written);
            put(sourceView, offset + written, chunk);
            written += chunk;
        }
        return written;
    }

    /** Blocks until the queued audio has been consumed, the ring closes, or the thread is interrupted. */
    synchronized void drain() {
        while (count > 0 && !closed) {
            if (!await()) {
                return;
            }
        }
    }

    /** Waits up to 100 ms; {@code false} if the thread was interrupted. */
    private boolean await() {
        try {
            // The timeout makes every caller recheck its condition even without a notify.
            wait(100);
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /**
     * bytes must not exceed count.
     */
    private void skip(int bytes) {
        start = (start + bytes) % data.length;
        count -= bytes;
    }
}
