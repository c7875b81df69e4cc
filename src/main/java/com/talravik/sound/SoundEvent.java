/*
 * Lists every event that can produce a notification sound, and gives each one a Settings tab, a
 * display label and two default flags. The three constructors all chain into the four-argument
 * one, and the shorter forms fill in "not important" and "enabled". NotificationSettings reads the
 * two flags in resetToDefaults, and store compares against them, so it persists only the settings
 * a user changed. id() is the key in persisted property names, and byId maps such a key, loosely
 * formatted, back to a constant.
 */
package com.talravik.sound;

import java.util.Locale;

/**
 * Every event that may produce a notification sound.
 *
 * <p>{@link #category()} is the Settings tab an event is filed under. For an event name that is
 * not built in, {@link #byId(String)} returns null.</p>
 */
public enum SoundEvent {

    // --- Connection -------------------------------------------------------------------
    CONNECTION_CONNECTED             (Category.CONNECTION, "Connection established"),
    /**
     * The two-argument form gives an ordinary event: enabled by default, but silenced while sound
     * is muted.
     */
    CONNECTION_DISCONNECTED          (Category.CONNECTION, "Disconnected"),
    /**
     * The third argument true marks the event important by default, so resetToDefaults puts it in
     * the important set and it still sounds while muted. It stays enabled because the
     * three-argument constructor passes true for enabledByDefault.
     */
    CONNECTION_LOST_CONNECTION       (Category.CONNECTION, "Connection lost", true),

    // --- Notifications ----------------------------------------------------------------
    OTHER_RECEIVED_POKE              (Category.OTHER, "You were poked", true),
    OTHER_SENT_POKE                  (Category.OTHER, "You poked someone"),
    OTHER_FILETRANSFER_COMPLETE      (Category.OTHER, "File transfer complete"),
    OTHER_FILETRANSFER_FAILED        (Category.OTHER, "File transfer failed", true),
    OTHER_WHISPERLIST_EMPTY          (Category.OTHER, "Whisper list is empty"),
    OTHER_WHISPERTARGET_NOT_FOUND    (Category.OTHER, "Whisper target not found"),
    OTHER_WHISPERTARGET_TOO_MANY     (Category.OTHER, "Too many whisper targets"),
    SPECIAL_WHISPER_NOTIFY           (Category.OTHER, "Whisper received", true),

    // --- Microphone & tests -----------------------------------------------------------
    // The four mic-click events start disabled.
    SPECIAL_MIC_CLICK_SELF_ON        (Category.SPECIAL, "Mic clicks self on", false, false),
    /**
     * Passing false, false leaves the event out of the important set and puts it in the disabled
     * set on reset. store writes an ".enabled" key for it only once a user switches it on.
     */
    SPECIAL_MIC_CLICK_SELF_OFF       (Category.SPECIAL, "Mic clicks self off", false, false),
    SPECIAL_MIC_CLICK_OTHER_ON       (Category.SPECIAL, "Mic clicks other on", false, false),
    SPECIAL_MIC_CLICK_OTHER_OFF      (Category.SPECIAL, "Mic clicks other off", false, false),
    /**
     * This is the only SPECIAL event that still sounds while output is muted by default.
     */
    SPECIAL_TALKING_WHILE_MUTED      (Category.SPECIAL, "Talking while muted", true),
    SPECIAL_SOUND_TEST               (Category.SPECIAL, "Playback test sound"),
    SPECIAL_3D_TEST                  (Category.SPECIAL, "3D sound test"),

    // --- Channel ----------------------------------------------------------------------
    CHANNEL_CREATED_BY_YOU           (Category.CHANNEL, "Created by you"),
    CHANNEL_CREATED_BY_OTHER         (Category.CHANNEL, "Created by other"),
    CHANNEL_DELETED_BY_YOU           (Category.CHANNEL, "Deleted by you"),
    CHANNEL_DELETED_BY_OTHER         (Category.CHANNEL, "Deleted by other"),
    CHANNEL_DELETED_BY_SERVER        (Category.CHANNEL, "Deleted by the server"),
    CHANNEL_EDITED_CURRENT_BY_YOU    (Category.CHANNEL, "Your channel edited by you"),
    CHANNEL_EDITED_CURRENT_BY_OTHER  (Category.CHANNEL, "Your channel edited by other"),
    CHANNEL_EDITED_OTHER_BY_YOU      (Category.CHANNEL, "Other channel edited by you"),
    CHANNEL_EDITED_OTHER_BY_OTHER    (Category.CHANNEL, "Other channel edited by other"),
    CHANNEL_EDITED_OTHER_BY_SERVER   (Category.CHANNEL, "Other channel edited by the server"),
    CHANNEL_MOVED_BY_YOU             (Category.CHANNEL, "Moved by you"),
    CHANNEL_MOVED_BY_OTHER           (Category.CHANNEL, "Moved by other"),

    // --- Server -----------------------------------------------------------------------
    SERVER_EDITED_BY_YOU             (Category.SERVER, "Edited by you"),
    SERVER_EDITED_BY_OTHER           (Category.SERVER, "Edited by other"),
    SERVER_INSUFFICIENT_PERMISSIONS  (Category.SERVER, "Insufficient permissions", true),
    SERVER_ERROR                     (Category.SERVER, "Server error", true),

    // --- Clients ----------------------------------------------------------------------
    CLIENT_CONNECTION_CONNECTED_SERVER                              (Category.CLIENT, "Connected to server"),
    /**
     * These constant names are also the persisted ids. Renaming one changes its
     * "sound.event.<ID>..." keys, and load then ignores any values stored under the old name.
     */
    CLIENT_CONNECTION_CONNECTED_CURRENT_CHANNEL                     (Category.CLIENT, "Connected to current channel"),
    CLIENT_CONNECTION_DISCONNECTED_SERVER                           (Category.CLIENT, "Disconnected from server"),
    CLIENT_CONNECTION_DISCONNECTED_CURRENT_CHANNEL                  (Category.CLIENT, "Disconnected from current channel"),
    CLIENT_CONNECTION_LOST_CONNECTION_SERVER                        (Category.CLIENT, "Lost connection to server"),
    CLIENT_CONNECTION_LOST_CONNECTION_CURRENT_CHANNEL               (Category.CLIENT, "Lost connection in current channel"),
    CLIENT_SWITCHED_TO_CURRENT_CHANNEL_APPEARS                      (Category.CLIENT, "Switched to current channel, appears"),
    CLIENT_SWITCHED_TO_CURRENT_CHANNEL_STAYS                        (Category.CLIENT, "Switched to current channel, stays"),
    CLIENT_SWITCHED_FROM_CURRENT_CHANNEL_DISAPPEARS                 (Category.CLIENT, "Switched away from current channel, disappears"),
    CLIENT_SWITCHED_FROM_CURRENT_CHANNEL_STAYS                      (Category.CLIENT, "Switched away from current channel, stays"),
    CLIENT_SWITCHED_TO_OTHER_CHANNEL_APPEARS                        (Category.CLIENT, "Switched to different channel, appears"),
    CLIENT_SWITCHED_TO_OTHER_CHANNEL_DISAPPEARS                     (Category.CLIENT, "Switched to different channel, disappears"),
    CLIENT_SWITCHED_TO_OTHER_CHANNEL_STAYS                          (Category.CLIENT, "Switched to different channel, stays"),
    CLIENT_MOVED_TO_CURRENT_CHANNEL_APPEARS                         (Category.CLIENT, "Moved to current channel, appears"),
    CLIENT_MOVED_TO_CURRENT_CHANNEL_STAYS                           (Category.CLIENT, "Moved to current channel, stays"),
    CLIENT_MOVED_FROM_CURRENT_CHANNEL_DISAPPEARS                    (Category.CLIENT, "Moved away from current channel, disappears"),
    CLIENT_MOVED_FROM_CURRENT_CHANNEL_STAYS                         (Category.CLIENT, "Moved away from current channel, stays"),
    CLIENT_MOVED_TO_OTHER_CHANNEL_APPEARS                           (Category.CLIENT, "Moved to different channel, appears"),
    CLIENT_MOVED_TO_OTHER_CHANNEL_DISAPPEARS                        (Category.CLIENT, "Moved to different channel, disappears"),
    CLIENT_MOVED_TO_OTHER_CHANNEL_STAYS                             (Category.CLIENT, "Moved to different channel, stays"),
    CLIENT_RENAMED_BY_YOU                                           (Category.CLIENT, "Renamed by you"),
    CLIENT_RENAMED_BY_OTHER                                         (Category.CLIENT, "Renamed by other"),
    CLIENT_WAS_KICKED_FROM_CHANNEL_TO_CURRENT_CHANNEL_APPEARS       (Category.CLIENT, "Kicked from channel to current channel, appears"),
    CLIENT_WAS_KICKED_FROM_CHANNEL_TO_CURRENT_CHANNEL_STAYS         (Category.CLIENT, "Kicked from channel to current channel, stays"),
    CLIENT_WAS_KICKED_FROM_CHANNEL_FROM_CURRENT_CHANNEL_DISAPPEARS  (Category.CLIENT, "Kicked away from current channel, disappears"),
    CLIENT_WAS_KICKED_FROM_CHANNEL_FROM_CURRENT_CHANNEL_STAYS       (Category.CLIENT, "Kicked away from current channel, stays"),
    CLIENT_WAS_KICKED_FROM_CHANNEL_TO_OTHER_CHANNEL_APPEARS         (Category.CLIENT, "Kicked from channel to different channel, appears"),
    CLIENT_WAS_KICKED_FROM_CHANNEL_TO_OTHER_CHANNEL_DISAPPEARS      (Category.CLIENT, "Kicked from channel to different channel, disappears"),
    CLIENT_WAS_KICKED_FROM_CHANNEL_TO_OTHER_CHANNEL_STAYS           (Category.CLIENT, "Kicked from channel to different channel, stays"),
    CLIENT_WAS_KICKED_FROM_SERVER_SERVER                            (Category.CLIENT, "Kicked from server"),
    CLIENT_WAS_KICKED_FROM_SERVER_CURRENT_CHANNEL                   (Category.CLIENT, "Kicked from server, from current channel"),
    CLIENT_WAS_BANNED_SERVER                                        (Category.CLIENT, "Banned from server"),
    CLIENT_WAS_BANNED_CURRENT_CHANNEL                               (Category.CLIENT, "Banned from server, from current channel"),
    CLIENT_SERVERGROUP_ADDED_BY_SERVER                              (Category.CLIENT, "Server group assigned by the server"),
    CLIENT_SERVERGROUP_ADDED_BY_USER                                (Category.CLIENT, "Server group assigned by other"),
    CLIENT_SERVERGROUP_REMOVED_BY_SERVER                            (Category.CLIENT, "Server group revoked by the server"),
    CLIENT_SERVERGROUP_REMOVED_BY_USER                              (Category.CLIENT, "Server group revoked by other"),
    CLIENT_CHANNELGROUP_CHANGED_BY_SERVER                           (Category.CLIENT, "Channel group changed by the server"),
    CLIENT_CHANNELGROUP_CHANGED_BY_USER                             (Category.CLIENT, "Channel group changed by other"),
    CLIENT_RECORDING_START                                          (Category.CLIENT, "Starts recording"),
    CLIENT_RECORDING_STOP                                           (Category.CLIENT, "Stops recording"),
    CLIENT_RECORDING_IN_CHANNEL                                     (Category.CLIENT, "Is recording in current channel"),
    CLIENT_REQUESTED_TALK_POWER                                     (Category.CLIENT, "Talk power requested"),

    // --- Yourself ---------------------------------------------------------------------
    YOU_SWITCHED_CHANNEL                   (Category.SELF, "You switched channel"),
    /**
     * Most events in this group pass true and are important by default. The exceptions are the
     * channel switch the user makes and the group-change events.
     */
    YOU_WERE_MOVED_TO_DIFFERENT_CHANNEL    (Category.SELF, "You were moved", true),
    YOU_WERE_KICKED_FROM_CHANNEL           (Category.SELF, "You were kicked from channel", true),
    YOU_WERE_KICKED_FROM_SERVER            (Category.SELF, "You were kicked from server", true),
    YOU_WERE_BANNED                        (Category.SELF, "You were banned", true),
    YOU_WERE_GRANTED_TALK_POWER            (Category.SELF, "Talk power granted", true),
    YOU_WERE_REVOKED_TALK_POWER            (Category.SELF, "Talk power revoked", true),
    /**
     * This label is the same as the one on CLIENT_SERVERGROUP_ADDED_BY_SERVER. Labels are not
     * unique, so code that must tell events apart uses id() or the constant.
     */
    YOU_SERVERGROUP_ADDED_BY_SERVER        (Category.SELF, "Server group assigned by the server"),
    YOU_SERVERGROUP_ADDED_BY_USER          (Category.SELF, "Server group assigned by other"),
    YOU_SERVERGROUP_REMOVED_BY_SERVER      (Category.SELF, "Server group revoked by the server"),
    YOU_SERVERGROUP_REMOVED_BY_USER        (Category.SELF, "Server group revoked by other"),
    YOU_CHANNELGROUP_CHANGED_BY_SERVER     (Category.SELF, "Channel group changed by the server"),
    YOU_CHANNELGROUP_CHANGED_BY_USER       (Category.SELF, "Channel group changed by other"),

    // --- Chat -------------------------------------------------------------------------
    CHAT_SENT_MESSAGE_CLIENT      (Category.CHAT, "You sent a client message"),
    CHAT_SENT_MESSAGE_CHANNEL     (Category.CHAT, "You sent a channel message"),
    CHAT_SENT_MESSAGE_SERVER      (Category.CHAT, "You sent a server message"),
    /**
     * Of the six chat events, only a received client message is important by default.
     */
    CHAT_RECEIVED_MESSAGE_CLIENT  (Category.CHAT, "You received a client message", true),
    CHAT_RECEIVED_MESSAGE_CHANNEL (Category.CHAT, "You received a channel message"),
    CHAT_RECEIVED_MESSAGE_SERVER  (Category.CHAT, "You received a server message"),

    // --- Status -----------------------------------------------------------------------
    SOUND_CAPTURE_MUTED       (Category.STATUS, "Microphone muted", true),
    SOUND_CAPTURE_UNMUTED     (Category.STATUS, "Microphone activated", true),
    /**
     * This event is important by default, so SoundNotifier.fire lets it through even when muted is
     * true. A sound can therefore still mark the moment playback is muted.
     */
    SOUND_PLAYBACK_MUTED      (Category.STATUS, "Sound muted", true),
    SOUND_PLAYBACK_UNMUTED    (Category.STATUS, "Sound resumed", true),
    STATUS_SET_AWAY           (Category.STATUS, "Set to away"),
    /**
     * Declaration order is the order values() returns, which is the order NotificationSettings
     * walks in reset, load and store.
     */
    STATUS_SET_PRESENT        (Category.STATUS, "Set to present");

    /** Which Settings tab an event is filed under. */
    public enum Category {
        CONNECTION("Connection"),
        /**
         * The constant name and its tab title differ here: OTHER is shown as "Notifications", and
         * below SPECIAL and SELF have their own titles. Code that needs the text shown to users
         * calls label(), not name().
         */
        OTHER("Notifications"),
        SPECIAL("Microphone & tests"),
        CHANNEL("Channel"),
        SERVER("Server"),
        CLIENT("Clients"),
        SELF("Yourself"),
        CHAT("Chat"),
        STATUS("Status");

        /**
         * This is the tab title only. It is separate from the SoundEvent label field below, which
         * names an event.
         */
        private final String label;

        Category(String label) {
            this.label = label;
        }

        /** The tab title. */
        public String label() {
            return label;
        }
    }

    /**
     * These four fields are assigned once, in the four-argument constructor, and are fixed for the
     * constant's lifetime.
     */
    private final Category category;
    private final String label;
    private final boolean importantByDefault;
    private final boolean enabledByDefault;

    /**
     * Gives the common case, so most constants need only a category and a label:
     * importantByDefault false, enabledByDefault true.
     */
    SoundEvent(Category category, String label) {
        this(category, label, false, true);
    }

    /**
     * Lets a constant set only the important flag. Every event built this way is enabled by
     * default.
     */
    SoundEvent(Category category, String label, boolean importantByDefault) {
        this(category, label, importantByDefault, true);
    }

    /**
     * This is the only constructor that writes the fields. The other two delegate here, so a new
     * default flag needs adding in just this place.
     */
    SoundEvent(Category category, String label, boolean importantByDefault, boolean enabledByDefault) {
        this.category = category;
        this.label = label;
        this.importantByDefault = importantByDefault;
        this.enabledByDefault = enabledByDefault;
    }

    /** The stable, locale-independent identifier: the constant's name. */
    public String id() {
        // Returns the exact constant name, upper case with underscores. For example,
        // YOU_WERE_BANNED gives the keys "sound.event.YOU_WERE_BANNED.enabled" and ".important".
        return name();
    }

    public Category category() {
        // Chooses the tab the event is listed under. It has no effect on whether the event fires.
        return category;
    }

    /** Human-readable name. */
    public String label() {
        return label;
    }

    /**
     * Whether this event is "important" by default, i.e. sounds even when global sound is muted.
     * Drives the seeding of the per-event "important" setting.
     */
    public boolean importantByDefault() {
        // NotificationSettings.resetToDefaults copies this into its important set. store writes an
        // ".important" key only when the current value differs from this one.
        return importantByDefault;
    }

    /** Whether this event sounds at all until the user says otherwise. */
    public boolean enabledByDefault() {
        // When this is false, the event starts in NotificationSettings' disabled set, and
        // isEnabled reports false until someone calls setEnabled(event, true).
        return enabledByDefault;
    }

    /** Looks an event up by its {@link #id()}, or {@code null} if it is not a built-in event. */
    public static SoundEvent byId(String id) {
        // Needed because Enum.valueOf throws NullPointerException for a null name, which the
        // IllegalArgumentException catch below would not handle.
        if (id == null) {
            return null;
        }
        try {
            // Trimming and upper-casing make lookups tolerant. For example, " you_were_banned "
            // becomes "YOU_WERE_BANNED" and resolves to that constant. Locale.ROOT keeps the case
            // mapping the same whatever the default locale, so letters such as 'i' map to 'I' in
            // every locale.
            return valueOf(id.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException unknown) {
            return null;
        }
    }
}
