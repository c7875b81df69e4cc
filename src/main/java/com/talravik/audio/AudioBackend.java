package com.talravik.audio;

import com.talravik.config.Settings;
import com.talravik.sound.SoundPlayer;

/**
 * The platform's audio: voice capture and playback, and the player for notification sounds.
 */
public interface AudioBackend {

    VoiceInput createInput(Settings settings);

    VoiceOutput createOutput(Settings settings);

    SoundPlayer createSoundPlayer(Settings settings);

    /** One line naming the codec and sound system, for the status bar. */
    String description();
}
