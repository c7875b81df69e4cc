package com.talravik.sound;

import com.talravik.config.Settings;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Decides which sound events fire and resolves each event to an audible result.
 *
 * <p>An event fires only if it is enabled in the notification settings and, while sound is
 * muted, only if it is marked important. It is then resolved against the active
 * {@link SoundPack}; an event the pack has no script for does not sound.</p>
 */
public final class SoundNotifier {

    private final Settings settings;

    /** May be null before {@link #setPlayer} is called. */
    private volatile SoundPlayer player;
    private volatile SoundPack pack;
    private volatile List<SoundPack> available = List.of();

    public SoundNotifier(Settings settings) {
        this.settings = settings;
        reload();
    }

    /** Attaches the audio backend. */
    public void setPlayer(SoundPlayer player) {
        this.player = player;
    }

    /** Re-scans the pack directories and re-resolves the active pack from the settings. */
    public void reload() {
        // The "sound" folder under the config directory is passed as the user directory; the
        // settings may add one more directory.
        available = SoundPacks.findAll(new File(Settings.configDir(), "sound"), settings.soundPackDir);
        // An id that matches no pack falls back to the first pack, so a removed pack does not
        // leave the client silent while others exist.
        pack = SoundPacks.select(available, settings.soundPack);
    }

    public List<SoundPack> availablePacks() {
        return available;
    }

    public SoundPack pack() {
        return pack;
    }

    /** Activates {@code pack} and records the choice in the settings. */
    public void setPack(SoundPack pack) {
        this.pack = pack;
        settings.soundPack = pack == null ? "" : pack.id();
    }

    public void fire(SoundEvent event, boolean muted) {
        fire(event, muted, null);
    }

    /**
     * @param event      the event that occurred
     * @param muted      whether global sound is currently muted; non-important events are then
     *                   silenced
     * @param variables  variables available to a text-to-speech {@code say(...)}; may be null
     */
    public void fire(SoundEvent event, boolean muted, Map<String, String> variables) {
        NotificationSettings notifications = settings.notifications;
        // A disabled event stays silent even when important; importance only overrides muting.
        if (!notifications.isEnabled(event)) {
            return;
        }
        if (muted && !notifications.isImportant(event)) {
            return;
        }
        render(event, variables);
    }

    /** Plays {@code event}'s sound for previewing, bypassing the gates. */
    public void preview(SoundEvent event) {
        render(event, null);
    }

    /** Whether the active pack has an audible rule for {@code event}. */
    public boolean hasSound(SoundEvent event) {
        // pack is read once into a local so the null check and the lookup see the same pack even
        // if setPack runs concurrently.
        SoundPack active = pack;
        if (active == null) {
            return false;
        }
        SoundScript script = active.script(event);
        if (script == null) {
            return false;
        }
        // A say(...) rule is only audible when the player can speak; otherwise it is as
        // silent as an absent one.
        return script.kind() != SoundScript.Kind.SAY || (player != null && player.canSpeak());
    }

    /** Resolves {@code event} against the active pack and plays the result. */
    private void render(SoundEvent event, Map<String, String> variables) {
        SoundPack active = pack;
        SoundPlayer out = player;
        if (active == null || out == null) {
            return;
        }
        SoundScript script = active.script(event);
        if (script == null) {
            return;
        }
        String resolved = script.resolve(withDefaults(variables));
        // Clamped into [0, 1]: 1.5 plays at 1, and -0.2 becomes 0 and is skipped below.
        double volume = Math.max(0, Math.min(1, settings.soundVolume));
        if (volume <= 0) {
            return;
        }
        if (script.kind() == SoundScript.Kind.SAY) {
            out.say(resolved, volume);
            return;
        }
        // A name the pack cannot resolve to a file plays nothing.
        File file = active.file(resolved);
        if (file != null) {
            out.play(file, volume);
        }
    }

    /** The default for the {@code clientType} variable. */
    private static final String DEFAULT_CLIENT_TYPE = "neutral";

    private static Map<String, String> withDefaults(Map<String, String> variables) {
        // Copied so that putIfAbsent neither alters the caller's map nor fails on an unmodifiable
        // one such as Map.of.
        Map<String, String> vars = variables == null ? new HashMap<>() : new HashMap<>(variables);
        vars.putIfAbsent("clientType", DEFAULT_CLIENT_TYPE);
        return vars;
    }

    /** Convenience for building a variable map inline: {@code vars("nick", name, "text", text)}. */
    public static Map<String, String> vars(String... nameValuePairs) {
        Map<String, String> vars = new HashMap<>();
        // A trailing name without a value is dropped and a null value becomes "", e.g. vars("a",
        // "1", "b") yields {a=1}.
        for (int i = 0; i + 1 < nameValuePairs.length; i += 2) {
            vars.put(nameValuePairs[i], nameValuePairs[i + 1] == null ? "" : nameValuePairs[i + 1]);
        }
        return vars;
    }
}
