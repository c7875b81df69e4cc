package com.talravik.audio.desktop;

/**
 * Platform capture line abstraction — mic samples as interleaved 48 kHz
 * signed little-endian 16-bit PCM, whatever the backend.
 */
public interface AudioCapture extends AutoCloseable {

    /** Channel count the line is actually delivering (1 or 2). */
    int channels();

    /**
     * The capture loop calls this once before its first read.
     */
    void start();

    /** Blocking read into {@code buf}: returns bytes read. */
    int read(byte[] buf, int offset, int length);

    /**
     * Redeclared without throws so callers need no checked-exception handling.
     */
    @Override
    void close();
}
