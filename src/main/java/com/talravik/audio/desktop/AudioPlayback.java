package com.talravik.audio.desktop;

/**
 * Platform playback line abstraction — interleaved 48 kHz signed
 * little-endian 16-bit PCM at the line's {@link #channels() channel count},
 * whatever the backend.
 */
public interface AudioPlayback extends AutoCloseable {

    /** Channel count the line is actually delivering (1 or 2). */
    int channels();

    /** Prepares the line for playback. */
    void start();

    /** Writes {@code length} bytes from {@code buf} at {@code offset}. */
    void write(byte[] buf, int offset, int length);

    /** Blocks until queued audio has played out. */
    void drain();

    /**
     * Redeclared without a throws clause, so closing, including from try-with-resources, needs no
     * checked-exception handling.
     */
    @Override
    void close();
}
