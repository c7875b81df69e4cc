package com.talravik.sound;

import java.util.EnumSet;
import java.util.Properties;
import java.util.Set;

/**
 * The per-installation notification configuration.
 *
 * <p>Holds, for every {@link SoundEvent}, whether it fires at all and whether it counts as
 * "important" (and therefore still sounds while everything else is muted).</p>
 *
 * <p>Persisted keys are the event's stable {@link SoundEvent#id()}; unknown keys are ignored, and
 * a value that is missing keeps the compiled-in default.</p>
 *
 * <p>Persisted keys:</p>
 * <pre>
 *   sound.event.&lt;ID&gt;.enabled     boolean   (absent = compiled-in default)
 *   sound.event.&lt;ID&gt;.important   boolean   (absent = compiled-in default)
 * </pre>
 *
 * <p>Only properties that deviate from the defaults are written, so a fresh installation stores
 * nothing.</p>
 */
public final class NotificationSettings {

    /**
     * Keys are PREFIX + id + suffix, e.g. "sound.event.OTHER_RECEIVED_POKE.enabled"; changing any
     * of these strings leaves previously stored values unread.
     */
    private static final String PREFIX = "sound.event.";
    private static final String ENABLED = ".enabled";
    private static final String IMPORTANT = ".important";

    /** Events that {@link #isEnabled(SoundEvent)} reports as off. */
    private final Set<SoundEvent> disabled = EnumSet.noneOf(SoundEvent.class);
    /** Events that sound even while playback is globally muted. */
    private final Set<SoundEvent> important = EnumSet.noneOf(SoundEvent.class);

    public NotificationSettings() {
        resetToDefaults();
    }

    /**
     * An event absent from the disabled set counts as enabled, so only explicit opt-outs need an
     * entry.
     */
    public boolean isEnabled(SoundEvent event) {
        return !disabled.contains(event);
    }

    public void setEnabled(SoundEvent event, boolean enabled) {
        if (enabled) {
            disabled.remove(event);
        } else {
            disabled.add(event);
        }
    }

    public boolean isImportant(SoundEvent event) {
        return important.contains(event);
    }

    public void setImportant(SoundEvent event, boolean value) {
        if (value) {
            important.add(event);
        } else {
            important.remove(event);
        }
    }

    /** Restores the compiled-in defaults for every event. */
    public void resetToDefaults() {
        disabled.clear();
        important.clear();
        for (SoundEvent event : SoundEvent.values()) {
            if (event.importantByDefault()) {
                important.add(event);
            }
            if (!event.enabledByDefault()) {
                disabled.add(event);
            }
        }
    }

    /** Returns an independent copy. */
    public NotificationSettings copy() {
        // The constructor seeds the defaults first; copyFrom then replaces both sets wholesale, so
        // no default survives into the copy.
        NotificationSettings copy = new NotificationSettings();
        copy.copyFrom(this);
        return copy;
    }

    /** Replaces this object's state with {@code other}'s. */
    public void copyFrom(NotificationSettings other) {
        disabled.clear();
        disabled.addAll(other.disabled);
        important.clear();
        important.addAll(other.important);
    }

    /**
     * Reads this class's properties from {@code props}. Everything is first reset to the
     * defaults; unknown keys are ignored and missing keys keep the default.
     */
    public void load(Properties props) {
        // Resetting first means a key missing from props yields the default, not whatever value
        // this object held before.
        resetToDefaults();
        for (SoundEvent event : SoundEvent.values()) {
            String enabled = props.getProperty(PREFIX + event.id() + ENABLED);
            if (enabled != null) {
                // Boolean.parseBoolean accepts only "true", ignoring case; any other present
                // value, including a typo, turns the event off.
                setEnabled(event, Boolean.parseBoolean(enabled));
            }
            String flag = props.getProperty(PREFIX + event.id() + IMPORTANT);
            if (flag != null) {
                // The same holds here: any present value other than "true" clears the flag.
                setImportant(event, Boolean.parseBoolean(flag));
            }
        }
    }

    /**
     * Writes this class's properties into {@code props}, storing only what deviates from the
     * defaults.
     */
    public void store(Properties props) {
        for (SoundEvent event : SoundEvent.values()) {
            // Removing keys that match the default keeps a reused Properties from holding a stale
            // override once a setting returns to its default.
            put(props, PREFIX + event.id() + ENABLED, isEnabled(event) != event.enabledByDefault(),
                    Boolean.toString(isEnabled(event)));
            put(props, PREFIX + event.id() + IMPORTANT, isImportant(event) != event.importantByDefault(),
                    Boolean.toString(isImportant(event)));
        }
    }

    private static void put(Properties props, String key, boolean deviates, String value) {
        if (deviates) {
            props.setProperty(key, value);
        } else {
            props.remove(key);
        }
    }
}
