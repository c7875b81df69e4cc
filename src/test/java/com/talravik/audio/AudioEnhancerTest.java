/*
 * Exercises the speech detector and the enhancer's typing attenuation, automatic gain and noise
 * removal by feeding made 960-sample frames and comparing energies. Frames are built from an index
 * k, so successive voiced frames join into one unbroken signal, and noise comes from seeded
 * generators, so every run sees the same samples. The tests read the energy of x again after
 * process, so the enhancer is expected to write its output back into the same array.
 */
package com.talravik.audio;

import org.junit.jupiter.api.Test;

import java.util.Random;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Drives {@link SpeechDetector} and {@link AudioEnhancer} with made 20 ms frames at 48 kHz.
 */
class AudioEnhancerTest {

    private static final int RATE = 48000;
    /**
     * 960 samples are 20 ms at 48000 Hz (0.02 × 48000).
     */
    private static final int FRAME = 960;

    /**
     * A fixed seed gives the same noise on every run; JUnit makes a new test instance per test
     * method, so each test starts at the start of this sequence.
     */
    private final Random random = new Random(7);

    /** Speech-like voiced frame {@code k}: 150 Hz and harmonics up to 4 kHz, falling as 1/h. */
    private static float[] voiced(double amp, int k) {
        float[] x = new float[FRAME];
        for (int i = 0; i < FRAME; i++) {
            // Time counts from the start of frame 0, so frame k picks up the phase where frame k-1
            // ended and no jump appears at the frame edge.
            double t = (k * FRAME + i) / (double) RATE;
            // The loop runs h = 1 to 26, since 26 × 150 = 3900 is below 4000 and 27 × 150 = 4050
            // is not.
            for (int h = 1; h * 150 < 4000; h++) {
                x[i] += (float) (amp * Math.sin(2 * Math.PI * h * 150 * t) / h);
            }
        }
        return x;
    }

    private float[] noise(double sd) {
        float[] x = new float[FRAME];
        for (int i = 0; i < FRAME; i++) x[i] = (float) (random.nextGaussian() * sd);
        return x;
    }

    private static double energy(float[] x) {
        double e = 0;
        // A plain sum of squares with no normalising; it is only ever compared between frames of
        // the same length.
        for (float v : x) e += v * v;
        return e;
    }

    @Test
    void detectorTellsVoicedToneFromSilenceAndNoise() {
        SpeechDetector detector = new SpeechDetector(RATE);
        double p = 0;
        // p keeps only the last frame's result, so each check looks at the detector after ten
        // frames of the same kind.
        for (int k = 0; k < 10; k++) p = detector.process(voiced(0.05, k));
        assertTrue(p > 0.8, "voiced tone: " + p);
        for (int k = 0; k < 10; k++) p = detector.process(new float[FRAME]);
        assertTrue(p < 0.05, "silence: " + p);
        // white noise at about the tone's level
        for (int k = 0; k < 10; k++) p = detector.process(noise(0.045));
        assertTrue(p < 0.1, "white noise: " + p);
    }

    @Test
    void typingAttenuationDucksKeyClickButPassesSteadyVoice() {
        double[] before = new double[2], click = new double[2];
        // Run 0 has attenuation off and serves as the reference; run 1 has it on, with a new
        // enhancer and the same click seed, so both runs get identical input.
        for (int on = 0; on < 2; on++) {
            AudioEnhancer enhancer = new AudioEnhancer(RATE);
            enhancer.setTypingAttenuation(on == 1);
            Random clicks = new Random(3);
            for (int k = 0; k < 14; k++) {
                float[] x = voiced(0.005, k);
                // a 5 ms decaying broadband burst, like a key clack
                for (int i = 300; k == 10 && i < 540; i++) {
                    x[i] += (float) (clicks.nextGaussian() * 0.3 * Math.exp(-(i - 300) / 60.0));
                }
                enhancer.process(x, FRAME);
                // Frames 5 to 8 lie after five frames of warm-up and before the click; with and
                // without attenuation they must agree within 1%.
                if (k >= 5 && k < 9) before[on] += energy(x);
                // Frame 11 is counted as well, so click energy that processing carries over into
                // the next frame is part of the comparison.
                if (k == 10 || k == 11) click[on] += energy(x);
            }
        }
        assertEquals(before[0], before[1], before[0] * 0.01);
        assertTrue(click[1] < 0.3 * click[0], "ducked " + click[1] + " vs " + click[0]);
    }

    @Test
    void agcRaisesQuietVoice() {
        AudioEnhancer enhancer = new AudioEnhancer(RATE);
        enhancer.setAgc(true);
        double in = 0, out = 0;
        for (int k = 0; k < 25; k++) {
            float[] x = voiced(0.005, k);
            in = energy(x);
            enhancer.process(x, FRAME);
            out = energy(x);
        }
        // An energy ratio above 4 means an amplitude gain above 2 after half a second of quiet
        // voice.
        assertTrue(out > 4 * in, "raised " + out + " vs " + in);
    }

    @Test
    void noiseRemovalLowersSteadyNoiseAndKeepsVoice() {
        AudioEnhancer enhancer = new AudioEnhancer(RATE);
        enhancer.setNoiseSuppression(true);
        enhancer.setDenoiserLevel(0.5);
        double in = 0, out = 0;
        // One second of steady noise gives the suppressor time to learn it before the last frame
        // is measured.
        for (int k = 0; k < 50; k++) {
            float[] x = noise(0.03);
            in = energy(x);
            enhancer.process(x, FRAME);
            out = energy(x);
        }
        assertTrue(out < 0.3 * in, "noise " + out + " vs " + in);
        // the second frame, as the first one still carries half a hop of noise alone
        for (int k = 0; k < 2; k++) {
            float[] x = noise(0.03);
            float[] voice = voiced(0.05, k);
            for (int i = 0; i < FRAME; i++) x[i] += voice[i];
            enhancer.process(x, FRAME);
            in = energy(voice);
            out = energy(x);
        }
        assertTrue(out > 0.7 * in, "voice " + out + " vs " + in);
    }
}
