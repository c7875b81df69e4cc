package com.talravik.audio;

import com.talravik.config.Settings;

/**
 * Opus encoder settings handed to the capture side as one immutable set.
 *
 * The capture thread compares instances by reference, so a change is made by building a new one.
 */
public final class OpusParameters {

    /** Encoder bitrate in bps. */
    public final int bitrate;
    /** Encoder complexity (0-10). */
    public final int complexity;
    /** Variable bitrate. */
    public final boolean vbr;
    /** In-band forward error correction. */
    public final boolean fec;
    /** Expected packet loss in percent. */
    public final int expectedPacketLoss;
    /** Music tuning instead of voice. */
    public final boolean music;

    public OpusParameters(int bitrate, int complexity, boolean vbr, boolean fec,
                          int expectedPacketLoss, boolean music) {
        this.bitrate = bitrate;
        this.complexity = complexity;
        this.vbr = vbr;
        this.fec = fec;
        this.expectedPacketLoss = expectedPacketLoss;
        this.music = music;
    }

    /** The codec settings stored in {@code s}. */
    public static OpusParameters from(Settings s) {
        return new OpusParameters(s.bitrate, s.complexity, s.vbr, s.fec, s.packetLoss, s.music);
    }
}
