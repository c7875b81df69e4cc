package com.talravik.audio.desktop;

import com.talravik.sound.SoundPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * A pure-{@code javax.sound} {@link SoundPlayer} for the desktop. It decodes WAV files with the
 * JDK's own audio SPI and mixes any number of them on one software-mixed line, so overlapping
 * event sounds blend into a single stream instead of stacking one output line each.
 *
 * <p>The line opens lazily when a sound is first played and closes again after an idle stretch, so
 * no audio line is held while nothing is sounding.
 */
public final class WavSoundPlayer implements SoundPlayer {

    /**
     * One playing clip. position is the index of the next sample in pcm, and pcm is the cached
     * array itself, so it is only ever read here.
     */
    private static final class Voice {
        final float[] pcm;

        final double volume;

        int position;

        Voice(float[] pcm, double volume) {
            this.pcm = pcm;
            this.volume = volume;
        }
    }

    /** Decoded clips, keyed by file path and modification time so a changed file re-decodes. */
    private final Map<String, float[]> cache = new LinkedHashMap<>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, float[]> eldest) {
            // The map is access-ordered, so once more than 64 clips are held, the least recently
            // played one is evicted.
            return size() > MAX_CACHED_FILES;
        }
    };

    private final List<Voice> voices = new ArrayList<>();

    private final Object lock = new Object();

    private volatile String outputDevice;

    private volatile boolean running = true;

    private Thread mixer;

    public WavSoundPlayer(String outputDevice) {
        this.outputDevice = outputDevice;
    }

    @Override
    public void setOutputDevice(String device) {
        // Null is stored as an empty string. The new device only takes effect the next time the
        // mix line opens, after an idle close.
        this.outputDevice = device == null ? "" : device;
    }

    @Override
    public void play(File wav, double volume) {
        // A missing file or a non-positive volume is ignored. Volumes above 1 are capped when the
        // voice is added.
        if (wav == null || !wav.isFile() || volume <= 0) {
            return;
        }
        float[] pcm;
        try {
            pcm = decode(wav);
        } catch (Exception e) {
            return;
        }
        if (pcm.length == 0) {
            return;
        }
        synchronized (lock) {
            // After shutdown, no voice is queued and no thread is started.
            if (!running) {
                return;
            }
            voices.add(new Voice(pcm, Math.min(1.0d, volume)));
            // There is at most one mixer thread. It clears this field under the lock when it
            // exits, so a later play starts a fresh one.
            if (mixer == null) {
                mixer = new Thread(this::mixLoop, "ts3j-sounds");
                // Daemon, so a pending sound never keeps the JVM alive.
                mixer.setDaemon(true);
                mixer.start();
            }
            lock.notifyAll();
        }
    }

    @Override
    public void shutdown() {
        synchronized (lock) {
            // The mixer sees this in awaitVoices and exits, closing its line. This call does not
            // wait for it.
            running = false;
            voices.clear();
            lock.notifyAll();
        }
    }

    /** Mixes the active voices into the line one frame at a time, sleeping while there are none. */
    private void mixLoop() {
        AudioPlayback line = null;
        try {
            // 960 mono samples is 20 ms at 48 kHz.
            float[] mix = new float[AudioDevices.FRAME_SIZE];
            while (awaitVoices()) {
                if (line == null) {
                    line = AudioDevices.openPlayback(outputDevice, AudioDevices.MAX_CHANNELS);
                    line.start();
                }
                renderFrame(mix);
                byte[] frame = toBytes(mix, line.channels());
                line.write(frame, 0, frame.length);
            }
        } catch (Exception e) {
            // Playback is best effort; a lost device simply drops the remaining events.
            synchronized (lock) {
                voices.clear();
                // Cleared so the next play starts a new thread, which reopens the device.
                mixer = null;
            }
        } finally {
            if (line != null) {
                line.close();
            }
        }
    }

    /** Waits for a voice to arrive; {@code false} once the set has been idle long enough to close. */
    private boolean awaitVoices() throws InterruptedException {
        synchronized (lock) {
            // The idle window starts when the voice set empties and is not reset by spurious
            // wakeups.
            long deadline = System.nanoTime() + IDLE_KEEP_OPEN_NANOS;
            while (running && voices.isEmpty()) {
                long remaining = deadline - System.nanoTime();
                if (remaining <= 0) {
                    break;
                }
                // Never wait(0), which would block with no timeout.
                lock.wait(Math.max(1, remaining / 1_000_000));
            }
            if (!running || voices.isEmpty()) {
                // Nulled under the same lock play checks, so a later play starts a new thread
                // instead of feeding this dying one.
                mixer = null;
                return false;
            }
            return true;
        }
    }

    /** Renders one frame of pcm by summing every active voice. */
    private void renderFrame(float[] mix) {
        Arrays.fill(mix, 0f);
        synchronized (lock) {
            for (Iterator<Voice> it = voices.iterator(); it.hasNext();) {
                Voice voice = it.next();
                // A clip's last frame may be short. For example, a 1000-sample clip gives 960
                // samples, then 40, and the rest stays zero.
                int n = Math.min(mix.length, voice.pcm.length - voice.position);
                for (int i = 0; i < n; i++) {
                    // Overlapping voices can sum past ±1. toBytes clips them.
                    mix[i] += voice.pcm[voice.position + i] * voice.volume;
                }
                voice.position += n;
                if (voice.position >= voice.pcm.length) {
                    it.remove();
                }
            }
        }
    }

    /** Converts a mono float frame to 16-bit little-endian, repeating it across every channel. */
    private static byte[] toBytes(float[] mix, int channels) {
        byte[] out = new byte[mix.length * 2 * channels];
        int k = 0;
        for (float sample : mix) {
            float clipped = Math.max(-1f, Math.min(1f, sample));
            // 1.0 becomes 32767 and -1.0 becomes -32767.
            short s = (short) Math.round(clipped * (double) Short.MAX_VALUE);
            for (int c = 0; c < channels; c++) {
                out[k++] = (byte) (s & 0xFF);
                out[k++] = (byte) ((s >> 8) & 0xFF);
            }
        }
        return out;
    }

    private float[] decode(File wav) throws Exception {
        String key = wav.getAbsolutePath() + "@" + wav.lastModified();
        // The lock is not held while decoding, so two threads may decode the same file. The last
        // put wins, and both arrays are usable.
        synchronized (cache) {
            float[] cached = cache.get(key);
            if (cached != null) {
                return cached;
            }
        }
        float[] pcm = readMono48k(wav);
        synchronized (cache) {
            cache.put(key, pcm);
        }
        return pcm;
    }

    /** Reads the wav and turns it into the mixer's mono 48 kHz float pcm. */
    private static float[] readMono48k(File wav) throws Exception {
        try (AudioInputStream in = AudioSystem.getAudioInputStream(wav)) {
            AudioFormat source = in.getFormat();
            // Guards against a channel count of 0 or AudioSystem.NOT_SPECIFIED (-1).
            int channels = Math.max(1, source.getChannels());
            // 16-bit signed little-endian at the source rate and channel count.
            AudioFormat pcmFormat = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, source.getSampleRate(),
                    16, channels, channels * 2, source.getSampleRate(), false);
            try (AudioInputStream pcm = AudioSystem.getAudioInputStream(pcmFormat, in)) {
                byte[] data = pcm.readAllBytes();
                // A trailing partial frame is dropped.
                int frames = data.length / (2 * channels);
                float[] mono = new float[frames];
                for (int i = 0; i < frames; i++) {
                    float sum = 0f;
                    for (int c = 0; c < channels; c++) {
                        int k = 2 * (i * channels + c);
                        // The high byte sign-extends, giving a value in [-1, 1).
                        sum += (short) ((data[k + 1] << 8) | (data[k] & 0xff)) / 32768f;
                    }
                    // Averaging keeps a stereo file as loud as its mono mix.
                    mono[i] = sum / channels;
                }
                return resample(mono, source.getSampleRate(), AudioDevices.SAMPLE_RATE);
            }
        }
    }

    /** Linearly resamples to the target rate. */
    private static float[] resample(float[] input, float fromRate, int toRate) {
        // Rates within half a hertz count as equal. An unknown or non-positive rate leaves the
        // input as is.
        if (fromRate <= 0 || Math.abs(fromRate - toRate) < 0.5f || input.length == 0) {
            return input;
        }
        double ratio = toRate / (double) fromRate;
        // For example, 1000 samples at 44100 Hz become 1088 at 48000 Hz.
        int length = (int) (input.length * ratio);
        float[] out = new float[length];
        for (int i = 0; i < length; i++) {
            double position = i / ratio;
            int index = (int) position;
            double fraction = position - index;
            // Clamped so the last output samples do not read past the input.
            float a = input[Math.min(index, input.length - 1)];
            float b = input[Math.min(index + 1, input.length - 1)];
            out[i] = (float) (a + (b - a) * fraction);
        }
        return out;
    }

    /** Grace period before an idle mix line is closed again. */
    private static final long IDLE_KEEP_OPEN_NANOS = 30_000_000_000L;

    /** Decoded clips kept in the cache before the oldest is dropped. */
    private static final int MAX_CACHED_FILES = 64;
}
