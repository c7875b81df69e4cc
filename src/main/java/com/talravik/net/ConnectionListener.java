package com.talravik.net;

/**
 * Callbacks fired by the connection.
 */
public interface ConnectionListener {

    /**
     * Audience of a chat message, passed to onChat: the whole server, the current channel, or one
     * client directly.
     */
    enum ChatScope {
        SERVER,
        CHANNEL,
        PRIVATE
    }

    /** A user-facing status/progress line. */
    void onStatus(String message);

    /** The connection to the server was established. */
    void onConnected();

    /** Disconnected from the server. */
    void onDisconnected(String reason);

    /** The channel/client tree changed. */
    void onModelChanged();

    /** Server or connection info was updated. */
    void onInfoUpdated();

    /** Icons were updated. */
    void onIconsUpdated();

    /** A chat message arrived. */
    void onChat(ChatScope scope, int fromClientId, String fromName, String message);

    /** A client started or stopped talking. */
    void onTalkStateChanged(int clientId, boolean talking);

    /** A non-fatal error surfaced from the client. */
    void onError(String message);

    /** The local client was poked by another client. */
    void onPoke(String fromName, String message);
}
