package com.talravik.config;

/**
 * A single saved server bookmark plus its (optional) autoconnect settings. Persisted via
 * {@link Bookmarks}.
 */
public final class Bookmark {

    public String label;
    public String address;
    /**
     * 9987 is also the fallback Bookmarks.load uses when a stored port is missing or not a number.
     */
    public int port = 9987;
    public String nickname;
    /** Server (join) password, used when the server is password-protected; blank otherwise. */
    public String password = "";
    /** Identity to connect with (matches a stored identity's id); blank = the default identity. */
    public String identityId = "";

    /** Channel path to join after connecting; blank = server default channel. */
    public String channel = "";
    /** Channel password, used when the target channel is password-protected; blank otherwise. */
    public String channelPassword = "";

    public boolean connectOnStartup = false;

    public Bookmark() {}

    /**
     * Only the password is turned from null into blank; label, address and nickname are kept as
     * given.
     */
    public Bookmark(String label, String address, int port, String nickname, String password) {
        this.label = label;
        this.address = address;
        this.port = port;
        this.nickname = nickname;
        this.password = password == null ? "" : password;
    }

    /** Human-friendly name for display in lists. */
    public String displayName() {
        // A blank label falls back to "address:port", for example "host:9987".
        if (label != null && !label.isBlank()) return label;
        return address + ":" + port;
    }

    @Override
    public String toString() {
        return displayName();
    }
}
