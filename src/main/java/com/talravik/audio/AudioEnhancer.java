package com.talravik.audio;

import java.util.Arrays;

/**
 * Cleans the mono microphone mix in place, one frame at a time.
 *
 * Noise removal and typing attenuation share a short-time spectrum: 20 ms sqrt-Hann windows every
 * 10 ms, one gain per bin, overlap-added back, which delays the signal by one hop while either is
 * on. Noise removal subtracts a per-bin noise estimate learned from blocks near the floor, harder
 * and deeper with a higher strength; {@link TypingAttenuator} then scales the same gain mask
 * during key clacks. Automatic gain control runs last, on the time signal, and moves non-silent
 * frames toward {@link #AGC_TARGET_DB}.
 *
 * Setters are called from other threads than {@link #process}; the flags are read once per frame.
 */
public final class AudioEnhancer {

    /** Noise learning: a bin above this many x its estimate is taken as signal, not noise. */
    private static final double NOISE_JUMP = 4.0;
    /** Noise learning: share of a noise-like block taken into the estimate. */
    private static final double NOISE_SMOOTH = 0.1;
    /** Noise learning: per-block rise of the estimate under signal, so a louder floor is found. */
    private static final double NOISE_RISE = 1.01;
    /** Deepest cut of noise removal at full strength, in dB. */
    private static final double MAX_CUT_DB = 30.0;

    /** Level the AGC steers toward (dBFS, frame RMS). */
    private static final double AGC_TARGET_DB = -20.0;
    /** Frames below this level (dBFS) keep the current gain, so silence is not pumped up. */
    private static final double AGC_GATE_DB = -55.0;
    private static final double AGC_MAX_GAIN_DB = 20.0;
    private static final double AGC_MIN_GAIN_DB = -10.0;
    /** Share of the gap closed per frame when raising / lowering the gain. */
    private static final double AGC_UP = 0.05;
    private static final double AGC_DOWN = 0.3;

    private final int size;
    private final int hop;
    private final int bins;
    private final double[] window;
    private final double[] cos;
    private final double[] sin;
    private final TypingAttenuator typing;

    private final double[] input;    // the last window of input samples
    private final double[] overlap;  // overlap-add accumulator
    private final double[] re, im, outRe, outIm;
    private final double[] power, gain, noise;
    private final double[] tr = new double[8], ti = new double[8];
    private double agcGainDb;

    private volatile boolean noiseSuppression;
    private volatile double denoiserLevel;
    private volatile boolean typingAttenuation;
    private volatile boolean agc;

    public AudioEnhancer(int sampleRate) {
        size = sampleRate / 50;
        hop = size / 2;
        bins = size / 2 + 1;
        window = new double[size];
        cos = new double[size];
        sin = new double[size];
        for (int i = 0; i < size; i++) {
            // sqrt-Hann on both sides: the squared windows overlap-add to 1 at half overlap
            window[i] = Math.sqrt(0.5 - 0.5 * Math.cos(2 * Math.PI * i / size));
            cos[i] = Math.cos(2 * Math.PI * i / size);
            sin[i] = Math.sin(2 * Math.PI * i / size);
        }
        typing = new TypingAttenuator(bins, sampleRate, size);
        input = new double[size];
        overlap = new double[size];
        re = new double[size];
        im = new double[size];
        outRe = new double[size];
        outIm = new double[size];
        power = new double[bins];
        gain = new double[bins];
        noise = new double[bins];
    }

    public void setNoiseSuppression(boolean on) {
        noiseSuppression = on;
    }

    /** Strength of the noise removal, 0 (none) to 1. */
    public void setDenoiserLevel(double level) {
        denoiserLevel = level;
    }

    public void setTypingAttenuation(boolean on) {
        typingAttenuation = on;
    }

    public void setAgc(boolean on) {
        agc = on;
    }

    /** Forgets the signal history, the learned noise and the AGC gain. */
    public void reset() {
        Arrays.fill(input, 0.0);
        Arrays.fill(overlap, 0.0);
        Arrays.fill(noise, 0.0);
        typing.reset();
        agcGainDb = 0.0;
    }

    /** Processes {@code mono[0..frameSize)} in place; frameSize is a multiple of 10 ms. */
    public void process(float[] mono, int frameSize) {
        boolean denoise = noiseSuppression;
        boolean duck = typingAttenuation;
        if (denoise || duck) {
            for (int off = 0; off < frameSize; off += hop) {
                System.arraycopy(input, hop, input, 0, size - hop);
                for (int i = 0; i < hop; i++) input[size - hop + i] = mono[off + i];
                block(denoise, duck);
                for (int i = 0; i < hop; i++) mono[off + i] = (float) overlap[i];
                System.arraycopy(overlap, hop, overlap, 0, size - hop);
                Arrays.fill(overlap, size - hop, size, 0.0);
            }
        }
        if (agc) agc(mono, frameSize);
    }

    /** One window: spectrum, gain mask, back to time and into the overlap-add. */
    private void block(boolean denoise, boolean duck) {
        for (int i = 0; i < size; i++) {
            re[i] = input[i] * window[i];
            im[i] = 0.0;
        }
        fft(re, im, 0, 1, size, outRe, outIm, 0);
        for (int k = 0; k < bins; k++) {
            power[k] = outRe[k] * outRe[k] + outIm[k] * outIm[k];
            gain[k] = 1.0;
        }
        if (denoise) denoiseGains();
        // power is still the pre-suppression spectrum, as the attenuator needs
        if (duck) typing.apply(power, gain);

        // Inverse transform as conj(fft(conj(X))) / size, of which only the real part is used;
        // the upper half is the mirror of the lower one for a real signal.
        for (int k = 0; k < size; k++) {
            int b = k < bins ? k : size - k;
            re[k] = outRe[b] * gain[b];
            im[k] = (k < bins ? -outIm[b] : outIm[b]) * gain[b];
        }
        fft(re, im, 0, 1, size, outRe, outIm, 0);
        for (int i = 0; i < size; i++) overlap[i] += outRe[i] / size * window[i];
    }

    /** Spectral subtraction of the learned noise; strength sets over-subtraction and floor. */
    private void denoiseGains() {
        double level = denoiserLevel;
        double overSubtract = 1.0 + level;
        double floor = Math.pow(10.0, -level * MAX_CUT_DB / 20.0);
        for (int k = 0; k < bins; k++) {
            double p = power[k];
            double n = noise[k];
            if (n == 0.0) n = p;
            else if (p < n * NOISE_JUMP) n += (p - n) * NOISE_SMOOTH;
            else n *= NOISE_RISE;
            noise[k] = n;
            gain[k] = Math.max(floor, 1.0 - overSubtract * n / (p + 1e-20));
        }
    }

    private void agc(float[] mono, int frameSize) {
        double sum = 0;
        for (int i = 0; i < frameSize; i++) sum += (double) mono[i] * mono[i];
        double db = 10.0 * Math.log10(sum / frameSize + 1e-20);
        double from = Math.pow(10.0, agcGainDb / 20.0);
        if (db > AGC_GATE_DB) {
            double want = Math.max(AGC_MIN_GAIN_DB, Math.min(AGC_MAX_GAIN_DB, AGC_TARGET_DB - db));
            agcGainDb += (want - agcGainDb) * (want < agcGainDb ? AGC_DOWN : AGC_UP);
        }
        double to = Math.pow(10.0, agcGainDb / 20.0);
        for (int i = 0; i < frameSize; i++) {
            // ramp across the frame so a gain step doesn't click
            float v = (float) (mono[i] * (from + (to - from) * (i + 1) / frameSize));
            mono[i] = v > 1f ? 1f : (v < -1f ? -1f : v);
        }
    }

    /**
     * Mixed-radix decimation-in-time DFT of the n points {@code x[off + i * stride]} into
     * {@code y[out .. out + n)}, for sizes whose prime factors are at most 7 (960 = 2^6 * 3 * 5).
     */
    private void fft(double[] xr, double[] xi, int off, int stride, int n,
                     double[] yr, double[] yi, int out) {
        if (n == 1) {
            yr[out] = xr[off];
            yi[out] = xi[off];
            return;
        }
        int p = 2;
        while (n % p != 0) p++;
        int m = n / p;
        for (int r = 0; r < p; r++) {
            fft(xr, xi, off + r * stride, stride * p, m, yr, yi, out + r * m);
        }
        // X[j] = sum over r of W_n^(r*j) * Y_r[j mod m], with W_n^t = W_size^(t * size / n)
        int step = size / n;
        for (int k = 0; k < m; k++) {
            for (int r = 0; r < p; r++) {
                tr[r] = yr[out + r * m + k];
                ti[r] = yi[out + r * m + k];
            }
            for (int q = 0; q < p; q++) {
                int j = k + q * m;
                double sr = 0, si = 0;
                for (int r = 0; r < p; r++) {
                    int t = (r * j * step) % size;
                    sr += tr[r] * cos[t] + ti[r] * sin[t];
                    si += ti[r] * cos[t] - tr[r] * sin[t];
                }
                yr[out + j] = sr;
                yi[out + j] = si;
            }
        }
    }
}
