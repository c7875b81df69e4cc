package com.talravik.text;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * Addressing for TeamSpeak's clickable links to a client and a channel.
 *
 * <p>{@code channel://id/name} is a channel and {@code client://id/unique~nickname} is a client.
 * The {@code ~} separates a client's unique identifier from its nickname in the {@code client}
 * form. Both parts are percent-encoded, because a nickname may contain a {@code /} or anything
 * else reserved in a URL.
 */
public final class TsLink {

    /** A parsed {@code client://} or {@code channel://} link. */
    public static final class Ref {
        /**
         * True for {@code client://}, false for {@code channel://}.
         */
        public final boolean client;
        /**
         * The client or channel id.
         */
        public final int id;
        /**
         * The target's unique identifier; empty for a channel.
         */
        public final String uniqueId;
        /**
         * The target's nickname for a client, or the channel's name.
         */
        public final String name;

        Ref(boolean client, int id, String uniqueId, String name) {
            this.client = client;
            this.id = id;
            this.uniqueId = uniqueId;
            this.name = name;
        }
    }

    /** The scheme of a link to a client. */
    public static final String CLIENT_SCHEME = "client://";
    /** The scheme of a link to a channel. */
    public static final String CHANNEL_SCHEME = "channel://";

    private TsLink() {
    }

    /**
     * Parses a {@code client://} or {@code channel://} link, or returns null if the address is
     * neither or its id is not a number.
     */
    public static Ref parse(String href) {
        if (href == null)
            return null;
        final boolean client = startsWithIgnoreCase(href, CLIENT_SCHEME);
        if (!client && !startsWithIgnoreCase(href, CHANNEL_SCHEME))
            return null;

        final String rest = href.substring((client ? CLIENT_SCHEME : CHANNEL_SCHEME).length());
        // Encoding turns any '/' in a name or identifier into %2F, so the first slash always ends
        // the id.
        final int slash = rest.indexOf('/');
        final String idPart = slash < 0 ? rest : rest.substring(0, slash);
        final String tail = slash < 0 ? "" : rest.substring(slash + 1);

        final int id;
        try {
            id = Integer.parseInt(idPart.trim());
        } catch (NumberFormatException e) {
            return null;
        }

        String uid = "", name = tail;
        if (client) {
            // Encoding turns '~' into %7E, so the first literal tilde is always the separator. A
            // channel's tail is never split.
            final int tilde = tail.indexOf('~');
            if (tilde >= 0) {
                uid = tail.substring(0, tilde);
                name = tail.substring(tilde + 1);
            } else {
                uid = tail;
                name = "";
            }
        }
        return new Ref(client, id, decode(uid), decode(name));
    }

    /**
     * Builds a link to a client: {@code client://id/uniqueId~nickname}.
     */
    public static String clientHref(int clientId, String uniqueId, String nickname) {
        return CLIENT_SCHEME + clientId + "/" + encode(uniqueId) + "~" + encode(nickname);
    }

    /** Builds a link to a channel: {@code channel://id/name}. */
    public static String channelHref(int channelId, String name) {
        return CHANNEL_SCHEME + channelId + "/" + encode(name);
    }

    /**
     * BBCode naming a client: {@code [URL=client://id/uid~nick]nick[/URL]}. The caption is the
     * nickname at that moment.
     */
    public static String clientBBCode(int clientId, String uniqueId, String nickname) {
        // Only the href is encoded; the caption goes in as given.
        return "[URL=" + clientHref(clientId, uniqueId, nickname) + "]" + nickname + "[/URL]";
    }

    /**
     * BBCode naming a channel: {@code [URL=channel://id/name]name[/URL]}.
     */
    public static String channelBBCode(int channelId, String name) {
        return "[URL=" + channelHref(channelId, name) + "]" + name + "[/URL]";
    }

    private static boolean startsWithIgnoreCase(String s, String prefix) {
        return s.regionMatches(true, 0, prefix, 0, prefix.length());
    }

    private static String encode(String s) {
        if (s == null)
            return "";
        try {
            // Spaces as %20 rather than +, and '=' kept literal.
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("%3D", "=");
        } catch (UnsupportedEncodingException e) {
            return s; // UTF-8 is always supported
        }
    }

    private static String decode(String s) {
        if (s == null || s.isEmpty())
            return "";
        try {
            // A bad escape returns the whole part undecoded, not just the offending piece.
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            // A literal % that is not an escape is text, not an error.
            return s;
        }
    }
}
