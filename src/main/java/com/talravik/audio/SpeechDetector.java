package com.talravik.audio;

import java.util.Arrays;

/**
 * Speech probability for each 20 ms mono frame.
 *
 * Three features of a frame decide: its level, its voicing (the highest local peak of the
 * normalized autocorrelation over the 70-400 Hz pitch lags, taken on the differenced signal so
 * rumble and other low-pass noise don't look periodic) and its zero-crossing rate. Voiced speech
 * is periodic and crosses zero rarely; white noise is neither, and silence fails the level.
 * The per-frame score is smoothed over frames, so single frames don't flip the result.
 */
public final class SpeechDetector {

    /** The voicing runs on the signal averaged down by this factor (12 kHz at 48 kHz). */
    private static final int DECIMATION = 4;
    private static final double MIN_PITCH_HZ = 70.0;
    private static final double MAX_PITCH_HZ = 400.0;
    /** Frame level (dBFS) at which the level factor is one half. */
    private static final double LEVEL_MID_DB = -55.0;
    /** dB per unit of the level factor's logistic. */
    private static final double LEVEL_SLOPE_DB = 3.0;
    /** Voicing at which the voicing term is neutral. */
    private static final double VOICING_MID = 0.45;
    private static final double VOICING_WEIGHT = 10.0;
    /** Zero crossings per sample at which the crossing term is neutral. */
    private static final double ZCR_MID = 0.25;
    private static final double ZCR_WEIGHT = 8.0;
    /** Share of the newest frame's score in the smoothed probability. */
    private static final double SMOOTH = 0.5;

    private final int minLag;
    private final int maxLag;
    /** Decimated, differenced signal: maxLag + 1 samples of history, then the current frame. */
    private final double[] buf;
    private final double[] corr;
    private double lastAverage;
    private double probability;

    public SpeechDetector(int sampleRate) {
        double rate = sampleRate / (double) DECIMATION;
        this.minLag = (int) Math.floor(rate / MAX_PITCH_HZ);
        this.maxLag = (int) Math.ceil(rate / MIN_PITCH_HZ);
        this.buf = new double[maxLag + 1 + sampleRate / 50 / DECIMATION];
        this.corr = new double[maxLag + 2];
    }

    /** Forgets the history and the smoothed probability. */
    public void reset() {
        Arrays.fill(buf, 0.0);
        lastAverage = 0.0;
        probability = 0.0;
    }

    /** Feeds one 20 ms frame and returns the smoothed speech probability (0..1). */
    public double process(float[] pcm) {
        int hist = maxLag + 1;
        int n = buf.length - hist;
        System.arraycopy(buf, n, buf, 0, hist);
        double energy = 0;
        int crossings = 0;
        for (int i = 0; i < pcm.length; i++) {
            energy += (double) pcm[i] * pcm[i];
            if (i > 0 && (pcm[i] >= 0) != (pcm[i - 1] >= 0)) crossings++;
        }
        for (int i = 0; i < n; i++) {
            double s = 0;
            for (int j = 0; j < DECIMATION; j++) s += pcm[i * DECIMATION + j];
            buf[hist + i] = s / DECIMATION - lastAverage;
            lastAverage = s / DECIMATION;
        }

        // Normalized autocorrelation of the current frame against the lagged signal (history
        // included), one lag past each end so every pitch lag can be tested as a local peak.
        double e0 = 0;
        for (int i = hist; i < buf.length; i++) e0 += buf[i] * buf[i];
        for (int lag = minLag - 1; lag <= maxLag + 1; lag++) {
            double c = 0, e1 = 0;
            for (int i = hist; i < buf.length; i++) {
                c += buf[i] * buf[i - lag];
                e1 += buf[i - lag] * buf[i - lag];
            }
            corr[lag] = c / Math.sqrt(e0 * e1 + 1e-20);
        }
        // Only a local peak counts, so a correlation still falling from lag 0 is not voicing.
        double voicing = 0;
        for (int lag = minLag; lag <= maxLag; lag++) {
            if (corr[lag] > corr[lag - 1] && corr[lag] >= corr[lag + 1]) {
                voicing = Math.max(voicing, corr[lag]);
            }
        }

        double db = 10.0 * Math.log10(energy / pcm.length + 1e-20);
        double zcr = crossings / (double) pcm.length;
        double level = logistic((db - LEVEL_MID_DB) / LEVEL_SLOPE_DB);
        double score = logistic(VOICING_WEIGHT * (voicing - VOICING_MID)
                - ZCR_WEIGHT * (zcr - ZCR_MID));
        probability += (level * score - probability) * SMOOTH;
        return probability;
    }

    private static double logistic(double x) {
        return 1.0 / (1.0 + Math.exp(-x));
    }
}
