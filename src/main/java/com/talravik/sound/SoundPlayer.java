package com.talravik.sound;

import java.io.File;

/** Plays the sounds a {@link SoundPack} resolves to. */
public interface SoundPlayer {

    /** Plays {@code file} once at the given volume in [0, 1]. */
    void play(File file, double volume);

    /**
     * Speaks {@code text} aloud at the given volume in [0, 1], for a pack's {@code say(...)} rule.
     *
     * <p>No-op by default.</p>
     */
    default void say(String text, double volume) {
    }

    /** Whether this backend can actually speak. */
    default boolean canSpeak() {
        // With this default, SoundNotifier.hasSound treats every say(...) rule as silent for a
        // backend that does not override it.
        return false;
    }

    /** Selects the output device subsequently played on. No-op by default. */
    default void setOutputDevice(String device) {
    }

    /** Releases any resources. The player is unusable afterwards. */
    void shutdown();
}
