package com.talravik.audio;

import com.github.manevolent.ts3j.audio.Microphone;
import com.talravik.config.Settings;

import java.util.function.Consumer;

/**
 * Capture-side voice abstraction, mirroring {@link VoiceOutput}. The platform
 * backend implements this.
 *
 * Extends {@link Microphone} so an instance is the encoded-frame source the
 * protocol library drains when it builds voice packets.
 */
public interface VoiceInput extends Microphone {

    /** Open the capture line + encoder and start the capture thread. */
    void start();

    /** Stop capture and release resources. */
    void stop();

    /**
     * Muting stops transmission while capture keeps running, so talking while muted can still be
     * detected.
     */
    void setMuted(boolean muted);

    boolean isMuted();

    void setMode(Settings.InputMode mode);

    void setVadMode(Settings.VadMode mode);

    /**
     * Level-gate threshold, compared against the frame's RMS level in dBFS.
     */
    void setThresholdDb(double db);

    /**
     * A frame counts as speech when the detector's probability is at or above this value.
     */
    void setSpeechThreshold(double probability);

    /**
     * When true, push-to-talk mode transmits only on voice activity while the key is held.
     */
    void setVadOverPtt(boolean alsoRequireVad);

    /**
     * Linear factor applied to each sample before hard-clipping to [-1, 1].
     */
    void setInputGain(double gain);

    void setNoiseSuppression(boolean on);

    void setDenoiserLevel(double level);

    void setTypingAttenuation(boolean on);

    void setAgc(boolean on);

    /** Swap in music/voice encoder tuning live. */
    void setOpusParameters(OpusParameters parameters);

    /** Push-to-talk key state. */
    void setPushToTalk(boolean down);

    /** Listener receiving the current mic level in dBFS. */
    void setLevelListener(Consumer<Double> listener);

    /** Listener receiving our talk state (true = starts talking). */
    void setTalkListener(Consumer<Boolean> listener);

    /** Fired once per muted talk burst (local talk-while-muted nag). */
    void setMutedTalkListener(Runnable listener);
}
