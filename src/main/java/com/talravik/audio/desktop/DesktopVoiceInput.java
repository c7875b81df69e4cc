package com.talravik.audio.desktop;

import com.github.manevolent.ts3j.enums.CodecType;
import com.talravik.audio.AudioEnhancer;
import com.talravik.audio.OpusParameters;
import com.talravik.audio.SpeechDetector;
import com.talravik.audio.VoiceInput;
import com.talravik.config.Settings;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/**
 * Microphone capture and Opus encoding.
 *
 * <p>One capture line is opened with up to {@link AudioDevices#MAX_CHANNELS}
 * channels. The encoder is stereo only in music mode on a stereo capture;
 * otherwise it encodes a mono mix. The enhancement pipeline runs on the mono
 * mix and is applied only when the encoder carries that mix.
 */
public final class DesktopVoiceInput implements VoiceInput {

    /**
     * 15 frames * 20 ms = 300 ms of gate hold after the last active frame.
     */
    private static final int HANGOVER_FRAMES = 15; // 300 ms tail

    /** Encoded frames awaiting network egress. */
    private final ConcurrentLinkedQueue<byte[]> queue = new ConcurrentLinkedQueue<>();

    /**
     * These flags are written by caller threads and read by the capture thread.
     */
    private final AtomicBoolean muted = new AtomicBoolean(false);
    private final AtomicBoolean transmitting = new AtomicBoolean(false);
    private final AtomicBoolean pttDown = new AtomicBoolean(false);
    private final AtomicBoolean running = new AtomicBoolean(false);

    // Configuration (read live by the capture thread).
    private volatile Settings.InputMode mode;
    private volatile Settings.VadMode vadMode;
    private volatile double thresholdDb;
    private volatile double speechThreshold;
    private volatile boolean vadOverPtt;
    private volatile double inputGain;
    private volatile CodecType codec = CodecType.OPUS_VOICE;

    private final SpeechDetector speechDetector = new SpeechDetector(AudioDevices.SAMPLE_RATE);
    private final AudioEnhancer enhancer = new AudioEnhancer(AudioDevices.SAMPLE_RATE);

    /** current mic level in dBFS, for the level meter. */
    private volatile Consumer<Double> levelListener;
    /** our own talk-state changes. */
    private volatile Consumer<Boolean> talkListener;
    /** fired once per muted talk burst (local talk-while-muted nag). */
    private volatile Runnable mutedTalkListener;
    /**
     * Only the capture thread touches this, through decideGate and detectMutedSpeech.
     */
    private boolean mutedTalking; // capture-thread-local burst edge tracker

    private final String deviceName;

    // Encoder (and its config) is rebuilt on the capture thread when an
    // OpusParameters update arrives, under encoderLock. captureChannels/
    // encoderChannels are the capture depth and the encoder's channel count
    // (1 = mono-mixed, 2 = interleaved stereo); appliedParams/encoderApplication
    // track what the live encoder was built with so we rebuild only on change.
    private final Object encoderLock = new Object();
    /**
     * The capture thread compares this by reference with appliedParams. A new object triggers
     * reconfiguration even with equal contents; setting the same instance again does not.
     */
    private volatile OpusParameters params;

    private OpusParameters appliedParams;
    /**
     * -1 matches no application; cleanup restores it along with the null encoder.
     */
    private int encoderApplication = -1;
    private volatile int encoderChannels = 1;
    private volatile int captureChannels = 1;
    private Thread captureThread;
    private AudioCapture line;
    private OpusEncoder encoder;
    private int hangover;
    private boolean lastTransmitting;

    public DesktopVoiceInput(Settings settings) {
        this.deviceName = settings.inputDevice;
        this.mode = settings.inputMode;
        this.vadMode = settings.vadMode;
        this.thresholdDb = settings.vadThresholdDb;
        this.speechThreshold = settings.speechThreshold;
        this.vadOverPtt = settings.vadOverPtt;
        this.inputGain = settings.inputVolume;
        this.params = OpusParameters.from(settings);
        // Advertised before start, since no encoder exists yet to set it.
        this.codec = codecFor(params);
        this.enhancer.setNoiseSuppression(settings.denoise);
        this.enhancer.setDenoiserLevel(settings.denoiserLevel);
        this.enhancer.setTypingAttenuation(settings.typingAttenuation);
        this.enhancer.setAgc(settings.agc);
    }

    // ---------------------------------------------------------------------
    // Configuration
    // ---------------------------------------------------------------------

    @Override
    public void setMode(Settings.InputMode mode) {
        this.mode = mode;
    }

    @Override
    public void setVadMode(Settings.VadMode mode) {
        this.vadMode = mode;
        this.speechDetector.reset(); // start the detector fresh for the new mode
    }

    @Override
    public void setThresholdDb(double db) {
        this.thresholdDb = db;
    }

    @Override
    public void setSpeechThreshold(double probability) {
        this.speechThreshold = probability;
    }

    @Override
    public void setVadOverPtt(boolean alsoRequireVad) {
        this.vadOverPtt = alsoRequireVad;
    }

    @Override
    public void setInputGain(double gain) {
        this.inputGain = gain;
    }

    @Override
    public void setNoiseSuppression(boolean on) {
        this.enhancer.setNoiseSuppression(on);
    }

    @Override
    public void setDenoiserLevel(double level) {
        this.enhancer.setDenoiserLevel(level);
    }

    @Override
    public void setTypingAttenuation(boolean on) {
        this.enhancer.setTypingAttenuation(on);
    }

    @Override
    public void setAgc(boolean on) {
        this.enhancer.setAgc(on);
    }

    @Override
    public void setOpusParameters(OpusParameters parameters) {
        this.params = parameters;
        // The capture thread rebuilds the encoder; until the first encoder
        // exists (not yet started), keep the advertised codec in sync directly.
        synchronized (encoderLock) {
            // Taking the lock keeps this from racing applyParams installing the first encoder.
            // After that, the capture thread updates codec when it applies the new params.
            if (encoder == null) codec = codecFor(parameters);
        }
    }

    private static int applicationFor(OpusParameters p) {
        return p.music ? Opus.OPUS_APPLICATION_AUDIO : Opus.OPUS_APPLICATION_VOIP;
    }

    private static CodecType codecFor(OpusParameters p) {
        return p.music ? CodecType.OPUS_MUSIC : CodecType.OPUS_VOICE;
    }

    /** Encoder channel count for {@code p}: stereo only when music mode asks for
        it and the capture delivers 2 channels. */
    private int channelsFor(OpusParameters p) {
        // A stereo capture in voice mode is still encoded as a mono mix.
        return (p.music && captureChannels >= 2) ? 2 : 1;
    }

    /**
     * Call with {@link #encoderLock} held. Configures the encoder for {@code p},
     * reusing the live one unless the application/channel count changed -- then
     * it creates, configures, and swaps in a fresh encoder before disposing the
     * old one, so a failed creation never leaves a dangling reference.
     */
    private void applyParams(OpusParameters p) {
        int application = applicationFor(p);
        int channels = channelsFor(p);
        // Bitrate, VBR, FEC and similar settings are changed in place. Only an application or
        // channel change needs a new encoder.
        if (encoder == null || application != encoderApplication
                || channels != encoderChannels) {
            OpusEncoder replacement = new OpusEncoder(AudioDevices.SAMPLE_RATE,
                    AudioDevices.FRAME_SIZE, channels, application);
            configureEncoder(replacement, p);
            OpusEncoder previous = encoder;
            encoder = replacement;
            encoderApplication = application;
            encoderChannels = channels;
            // If construction or configuration throws above, encoder and its tracking fields are
            // left untouched.
            if (previous != null) previous.close();
        } else {
            configureEncoder(encoder, p);
        }
        codec = codecFor(p);
        appliedParams = p;
    }

    private static void configureEncoder(OpusEncoder enc, OpusParameters p) {
        enc.setBitrate(p.bitrate);
        enc.setComplexity(p.complexity);
        enc.setVbr(p.vbr);
        enc.setInbandFec(p.fec);
        enc.setExpectedPacketLoss(p.expectedPacketLoss);
        enc.setSignal(p.music ? Opus.OPUS_SIGNAL_MUSIC : Opus.OPUS_SIGNAL_VOICE);
    }

    @Override
    public void setLevelListener(Consumer<Double> listener) {
        this.levelListener = listener;
    }

    @Override
    public void setTalkListener(Consumer<Boolean> listener) {
        this.talkListener = listener;
    }

    @Override
    public void setMutedTalkListener(Runnable listener) {
        this.mutedTalkListener = listener;
    }

    // ---------------------------------------------------------------------
    // Push-to-talk and mute
    // ---------------------------------------------------------------------

    @Override
    public void setPushToTalk(boolean down) {
        pttDown.set(down);
    }

    @Override
    public void setMuted(boolean m) {
        muted.set(m);
    }

    // ---------------------------------------------------------------------
    // Lifecycle
    // ---------------------------------------------------------------------

    @Override
    public synchronized void start() {
        // With the method synchronized, a second start while running is a no-op.
        if (running.get()) return;

        try {
            // Stereo is always requested; the line reports the depth it actually delivers.
            line = AudioDevices.openCapture(deviceName, AudioDevices.MAX_CHANNELS);
            captureChannels = line.channels();
            // Build the encoder now that the capture depth is known.
            synchronized (encoderLock) {
                // Must follow the line opening, since channelsFor reads captureChannels.
                applyParams(params);
            }
        } catch (Throwable t) {
            // Releases the line and any encoder so a failed start leaves nothing open.
            cleanup();
            throw new RuntimeException("Could not start microphone: " + t.getMessage(), t);
        }

        speechDetector.reset();
        enhancer.reset();
        // Set before the thread starts; otherwise captureLoop would exit on its first check.
        running.set(true);
        captureThread = new Thread(this::captureLoop, "ts3j-mic-capture");
        captureThread.setDaemon(true);
        captureThread.start();
    }

    @Override
    public synchronized void stop() {
        // Cleared first so the loop exits. Closing the line below turns the pending read into a
        // short read, which also breaks the loop.
        running.set(false);
        if (captureThread != null) {
            captureThread.interrupt();
            captureThread = null;
        }
        // Closing the encoder under encoderLock cannot overlap an encode. The encoder != null
        // checks in the loop then skip the closed encoder.
        cleanup();
        queue.clear();
        // Fires a final false to the talk listener if transmission was on.
        setTransmitting(false);
    }

    private void cleanup() {
        if (line != null) {
            line.close();
            line = null;
        }
        synchronized (encoderLock) {
            if (encoder != null) {
                try {
                    encoder.close();
                } catch (Exception ignored) {
                }
                encoder = null;
                encoderApplication = -1;
                appliedParams = null;
            }
        }
    }

    // ---------------------------------------------------------------------
    // Capture loop
    // ---------------------------------------------------------------------

    private void captureLoop() {
        // The channel count is fixed for this loop run. A stereo frame is 960 * 2 * 2 = 3840
        // bytes.
        int ch = captureChannels;
        byte[] buf = new byte[AudioDevices.FRAME_SIZE * ch * Short.BYTES];
        // pcm: the interleaved frame (ch samples per frame).
        // mono: the mixed signal the per-frame processing/gate run on.
        float[] pcm = new float[AudioDevices.FRAME_SIZE * ch];
        // With mono capture, mono aliases pcm, so enhancement done on mono also changes the frame
        // the encoder gets.
        float[] mono = (ch == 1) ? pcm : new float[AudioDevices.FRAME_SIZE];
        AudioCapture capture = line;
        capture.start();

        while (running.get()) {
            int read = capture.read(buf, 0, buf.length);
            // Any short read ends capture, including a partial frame.
            if (read < buf.length) break; // line closed (stop)

            // 16-bit little-endian samples to floats in [-1, 1]
            for (int i = 0; i < pcm.length; i++) {
                // The low byte is masked and the high byte sign-extends, giving signed 16-bit.
                // Bytes 0x00, 0x80 give -32768, which is -1.0.
                short s = (short) ((buf[2 * i] & 0xFF) | (buf[2 * i + 1] << 8));
                float v = (float) (s / 32768.0 * this.inputGain);
                pcm[i] = v > 1f ? 1f : (v < -1f ? -1f : v); // hard-clip after gain
            }
            if (ch > 1) {
                // Mix down to mono for the processing/gate.
                for (int i = 0; i < AudioDevices.FRAME_SIZE; i++) {
                    float sum = 0f;
                    for (int c = 0; c < ch; c++) sum += pcm[i * ch + c];
                    // Averaging halves a signal present on only one channel, about -6 dB.
                    mono[i] = sum / ch;
                }
            }

            byte[] packet = null;
            synchronized (encoderLock) {
                // Rebuild/reconfigure the encoder if the parameters changed.
                OpusParameters p = params;
                // The encoder != null check skips reconfiguration once stop has released the
                // encoder.
                if (p != appliedParams && encoder != null) applyParams(p);

                // Encoder channel count (1 = mono-mixed, 2 = interleaved stereo)
                // and matching buffer.
                boolean stereo = encoderChannels == 2;
                // In stereo the raw interleaved frame is encoded, and the enhancer does not touch
                // it.
                float[] frame = stereo ? pcm : mono;

                // Clean the mono mix only when it is what the encoder carries;
                // a stereo frame passes through unprocessed.
                if (!stereo) enhancer.process(mono, AudioDevices.FRAME_SIZE);

                // level: RMS dBFS of this frame (mono mix) for the level meter
                double sumOfSquares = 0;
                for (int i = 0; i < AudioDevices.FRAME_SIZE; i++) {
                    sumOfSquares += (double) mono[i] * mono[i];
                }
                double rmsVal = Math.sqrt(sumOfSquares / AudioDevices.FRAME_SIZE);
                // Silence is floored at -100 dBFS. For scale, a full-scale sine has RMS 0.707,
                // about -3 dBFS.
                double db = rmsVal <= 1e-9 ? -100 : 20.0 * Math.log10(rmsVal);
                Consumer<Double> ll = levelListener;
                // Runs on the capture thread, under encoderLock, once per 20 ms frame.
                if (ll != null) ll.accept(db);

                // The gate always runs on the mono mix, even when the encoder carries stereo. Once
                // stop() has cleared running, no frame turns transmission back on after its final false.
                boolean send = running.get() && decideGate(db, mono);
                setTransmitting(send);

                if (send && !muted.get() && encoder != null) {
                    try {
                        packet = encoder.encode(frame);
                    } catch (Exception e) {
                        // drop this frame
                    }
                }
            }

            // Empty packets are never queued.
            if (packet != null && packet.length > 0) {
                queue.offer(packet);
                // bound the queue so a stalled consumer doesn't grow it forever
                while (queue.size() > 10) queue.poll();
            }
        }
    }

    private boolean decideGate(double db, float[] pcm) {
        // Clearing hangover keeps an unmute from carrying over an old tail.
        if (muted.get()) { // local mute: no transmit, but detect local talking
            hangover = 0;
            detectMutedSpeech(db);
            return false;
        }
        // Reset so the next muted burst fires the listener again.
        mutedTalking = false;
        switch (mode) {
            case CONTINUOUS:
                return true;
            case PUSH_TO_TALK:
                // Only while the key is held; with vadOverPtt set, voice activity is needed as well,
                // and then hangover applies too.
                return pttDown.get() && (!vadOverPtt || voiceActivated(db, pcm));
            default:
                // Every other input mode uses voice activation.
                return voiceActivated(db, pcm);
        }
    }

    private boolean voiceActivated(double db, float[] pcm) {
        boolean active;
        switch (vadMode) {
            case VOLUME_GATE:
                active = db >= thresholdDb;
                break;
            case AUTOMATIC:
                active = speechDetector.process(pcm) >= speechThreshold;
                break;
            // The speech detector advances only in the AUTOMATIC and combined branches.
            default: // level gate and speech detector combined
                double p = speechDetector.process(pcm);
                active = db >= thresholdDb && p >= speechThreshold;
                break;
        }
        if (active) {
            // Each active frame refills the hangover, so the gate closes 15 frames after the last
            // active one.
            hangover = HANGOVER_FRAMES;
            return true;
        }
        if (hangover > 0) {
            hangover--;
            return true;
        }
        return false;
    }

    /** Detects speech while muted (level gate only) for the talk-while-muted prompt. */
    private void detectMutedSpeech(double db) {
        // Uses the level threshold only, whatever vadMode is.
        boolean talking = db >= thresholdDb;
        // Fires only on the rising edge of a burst.
        if (talking && !mutedTalking) {
            Runnable l = mutedTalkListener;
            if (l != null) l.run();
        }
        mutedTalking = talking;
    }

    private void setTransmitting(boolean t) {
        transmitting.set(t);
        // The listener hears only changes, not every frame.
        if (t != lastTransmitting) {
            lastTransmitting = t;
            Consumer<Boolean> tl = talkListener;
            if (tl != null) tl.accept(t);
        }
    }

    // ---------------------------------------------------------------------
    // Microphone
    // ---------------------------------------------------------------------

    @Override
    public boolean isMuted() {
        return muted.get();
    }

    @Override
    public boolean isReady() {
        // Stays ready after the gate closes until queued frames are drained.
        return transmitting.get() || !queue.isEmpty();
    }

    @Override
    public CodecType getCodec() {
        return codec;
    }

    @Override
    public byte[] provide() {
        byte[] p = queue.poll();
        // empty array when nothing is queued
        return p != null ? p : new byte[0];
    }
}
