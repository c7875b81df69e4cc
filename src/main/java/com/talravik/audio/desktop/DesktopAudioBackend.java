/*
 * Builds the desktop voice input, voice output and sound player from the caller's settings, and
 * describes the active codec and audio stack for display.
 */
package com.talravik.audio.desktop;

import com.talravik.audio.AudioBackend;
import com.talravik.audio.VoiceInput;
import com.talravik.audio.VoiceOutput;
import com.talravik.audio.desktop.pipewire.PipeWire;
import com.talravik.config.Settings;
import com.talravik.sound.SoundPlayer;

/**
 * The desktop {@link AudioBackend}: javax.sound or PipeWire capture/playback
 * with the Opus natives.
 */
public final class DesktopAudioBackend implements AudioBackend {

    @Override
    public VoiceInput createInput(Settings settings) {
        return new DesktopVoiceInput(settings);
    }

    @Override
    public VoiceOutput createOutput(Settings settings) {
        // Voice playback and the sound player below take the same output device selection.
        return new DesktopVoiceOutput(settings.outputDevice);
    }

    @Override
    public SoundPlayer createSoundPlayer(Settings settings) {
        return new WavSoundPlayer(settings.outputDevice);
    }

    @Override
    public String description() {
        String opus;
        // Catching Throwable rather than Exception lets a native-library load error still produce
        // a description instead of propagating.
        try {
            opus = "Opus " + Opus.getVersionString();
        } catch (Throwable t) {
            opus = "Opus (native library unavailable)";
        }
        String pipeWire = PipeWire.version();
        // A null PipeWire version selects the Java Sound label, giving for example "Opus (native
        // library unavailable), Java Sound".
        String audio = pipeWire != null ? "PipeWire " + pipeWire : "Java Sound";
        return opus + ", " + audio;
    }
}
