package com.talravik.audio;

/**
 * Ducks impulsive keyboard clacks in the mic path.
 *
 * A block is treated as a clack when its power jumps well above both the slow
 * background envelope and the previous block while a large share of its
 * energy sits above {@link #HF_HZ}. The gain is then cut for up to
 * {@link #MAX_HOLD} consecutive blocks and released gradually afterwards.
 * Sustained speech does not show the jump-plus-HF-ratio signature and passes
 * untouched.
 *
 * Works as a scale on the caller's per-bin gain mask.
 */
final class TypingAttenuator {

    /** Lower edge of the high-frequency band used for the onset ratio. */
    private static final double HF_HZ = 4000.0;
    /** Onset: current block this many x the slow background envelope. */
    private static final double ONSET_FACTOR = 2.5;
    /** Onset: current block this many x the previous block (abrupt attack). */
    private static final double FLUX_FACTOR = 3.0;
    /** Onset: fraction of total energy that must sit above {@link #HF_HZ}. */
    private static final double HF_RATIO = 0.30;

    /** Gain applied to each ducked block (~ -18 dB). */
    private static final double SUPPRESS = 0.12;
    /** Fractional convergence toward open per block. */
    private static final double RELEASE = 0.25;
    /** Slow-envelope smoothing for sustained-loudness tracking. */
    private static final double FLOOR_SMOOTH = 0.98;
    /** Max consecutive blocks the duck is held per onset. */
    private static final int MAX_HOLD = 4;

    private final int bins;
    private final int hfBin;

    private double slowPower = 0.0;       // slow envelope (sustained loudness)
    private double prevPower = 0.0;       // previous block's power (flux)
    private double envGain = 1.0;         // 1 = open, SUPPRESS = closed
    private int heldBlocks = 0;           // consecutive blocks spent ducked

    /**
     * The high-band edge is rounded to the nearest bin, not rounded up. An fftSize of 960 at 48000
     * Hz gives 4000 * 960 / 48000 = bin 80. Bins below hfBin count only toward total.
     */
    TypingAttenuator(int bins, int sampleRate, int fftSize) {
        this.bins = bins;
        this.hfBin = (int) Math.round(HF_HZ * fftSize / sampleRate);
    }

    /**
     * Zeroing both envelopes makes the next block behave like the first one after construction.
     */
    void reset() {
        slowPower = 0.0;
        prevPower = 0.0;
        envGain = 1.0;
        heldBlocks = 0;
    }

    /** Scale {@code gain[0..bins)} in place during an onset. {@code power} must
     *  be this block's pre-suppression power spectrum. */
    void apply(double[] power, double[] gain) {
        double total = 0, high = 0;
        for (int k = 0; k < bins; k++) {
            total += power[k];
            if (k >= hfBin) high += power[k];
        }
        // The 1e-12 term keeps an all-zero block from dividing by zero. Its ratio is then 0, so
        // silence is never an onset.
        double hfRatio = high / (total + 1e-12);

        // Both envelopes start at 0, so the first block with any power and over 30 % high-band
        // energy counts as an onset.
        boolean onset = total > slowPower * ONSET_FACTOR
                && total > prevPower * FLUX_FACTOR
                && hfRatio > HF_RATIO;

        // A run of onsets longer than MAX_HOLD falls into the release branch. heldBlocks stays at
        // the limit until a non-onset block clears it.
        if (onset && heldBlocks < MAX_HOLD) {
            envGain = SUPPRESS;   // snap the duck on
            heldBlocks++;
        } else {
            // release toward open gradually; the hold budget resets only
            // once a block without the onset signature arrives
            envGain += (1.0 - envGain) * RELEASE;
            if (!onset) {
                heldBlocks = 0;
                // learn sustained loudness only from non-events, so a clack
                // burst can't inflate the background baseline
                slowPower = (slowPower == 0.0) ? total
                        : FLOOR_SMOOTH * slowPower + (1.0 - FLOOR_SMOOTH) * total;
            }
        }
        // This is updated on every block, ducked or not, so the flux test compares against the raw
        // power of the previous block.
        prevPower = total;

        // The gain multiplies into the caller's mask, so it also scales release blocks. After one
        // release block from SUPPRESS it is 0.12 + 0.88 * 0.25 = 0.34.
        for (int k = 0; k < bins; k++) {
            gain[k] *= envGain;
        }
    }
}
