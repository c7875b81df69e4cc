package com.talravik.text;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Converts TeamSpeak's BBCode message markup into the HTML that
 * {@link javax.swing.JTextPane} understands, for the chat panes.
 *
 * <p><b>What is honoured.</b> The core tags: {@code [b] [i] [u] [s] [color] [size] [url]
 * [list] [*] [center]}, plus bare {@code [url]addr[/url]} and {@code [img]url[/img]} (promoted to
 * links). Unknown, unmatched and malformed tags are shown as literal text, and tags still open at
 * the end are closed.
 *
 * <p>Colours must match a simple pattern, sizes are clamped, link targets are limited to known
 * schemes, and text and link addresses are HTML-escaped, so the input cannot inject markup.
 */
public final class BBCode {

    /** A bare {@code [url]address[/url]}, with no {@code =} value. */
    private static final Pattern BARE_URL_TAG = Pattern.compile("\\[url]([^\\[\\]]+)\\[/url]",
            Pattern.CASE_INSENSITIVE);

    /** A bare {@code [img]uri[/img]}; promoted to a link, see the class javadoc. */
    private static final Pattern BARE_IMG_TAG = Pattern.compile("\\[img]([^\\[\\]]+)\\[/img]",
            Pattern.CASE_INSENSITIVE);

    /** A bare {@code https://} or {@code www.} address to linkify; see {@link #text}. */
    private static final Pattern PLAIN_URL = Pattern
            .compile("(?i)\\b(?:https?://|www\\.)[^\\s<>\"']+");

    /** A colour value. Anything else - including an injection attempt - is not honoured. */
    private static final Pattern COLOR = Pattern.compile("#[0-9a-fA-F]{3,6}|[a-zA-Z]{3,20}");

    /**
     * Targets a link is allowed to point at: web and ftp addresses plus the TeamSpeak protocols
     * for clients, channels, servers and files.
     */
    private static final Pattern SAFE_URL = Pattern
            .compile("(?i)(https?|ftp|client|channel|ts3server|ts3file)://[^\\s\"'<>]*");

    /** A link to a place in TeamSpeak itself, as opposed to one out on the web. */
    private static final Pattern TS_PROTOCOL = Pattern
            .compile("(?i)^(client|channel|ts3server|ts3file)://");

    /** A link to a client; these are styled as identities. */
    private static final Pattern CLIENT_PROTOCOL = Pattern.compile("(?i)^client://");

    /** Style class for a link to a client. */
    public static final String IDENTITY_LINK_CLASS = "identity";
    /** Style class for a link to somewhere else inside TeamSpeak. */
    public static final String TS_LINK_CLASS = "tslink";
    /** Style class for a link out to the web. */
    public static final String EXTERNAL_LINK_CLASS = "extlink";

    private BBCode() {
    }

    /**
     * Converts message markup to HTML. Text with no markup is returned as escaped text, so the
     * result is always safe to hand to the HTML editor kit.
     */
    public static String toHtml(String input) {
        if (input == null || input.isEmpty())
            return "";

        String bb = BARE_URL_TAG.matcher(input).replaceAll("[url=$1]$1[/url]");
        bb = BARE_IMG_TAG.matcher(bb).replaceAll("[url=$1]$1[/url]");

        final StringBuilder out = new StringBuilder();
        final Deque<Open> open = new ArrayDeque<>();

        int i = 0;
        while (i < bb.length()) {
            final int start = bb.indexOf('[', i);
            if (start < 0) {
                text(out, bb.substring(i), open);
                break;
            }
            text(out, bb.substring(i, start), open);

            // The tag body runs to the first ']' after the '['. A stray '[' before a tag, as in
            // "[[b]", therefore makes the whole span literal text.
            final int end = bb.indexOf(']', start);
            if (end < 0) { // an unterminated tag is literal text
                text(out, bb.substring(start), open);
                break;
            }
            // Emitting the text before each tag keeps the output in input order, so tags and their
            // text interleave exactly as written.
            if (!emitTag(out, bb.substring(start + 1, end), open))
                text(out, bb.substring(start, end + 1), open); // not a real tag: show it
            i = end + 1;
        }
        // Close anything left open, innermost first, so the HTML stays well formed.
        while (!open.isEmpty())
            out.append(open.pop().close);
        return out.toString();
    }

    /** HTML-escapes text for insertion into a {@code JEditorPane} document. */
    public static String escape(String s) {
        if (s == null)
            return "";
        // The & is replaced first; otherwise the entities made by the later replacements would be
        // escaped again. Single quotes are left as they are, and every attribute built here is
        // double-quoted.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * Handles one bracketed tag. Returns false when it is not a tag we understand, so the caller
     * can show it as literal text.
     */
    private static boolean emitTag(StringBuilder out, String body, Deque<Open> open) {
        if (body.isEmpty())
            return false;
        // The tag name is matched in lower case. The value below is cut from the original body, so
        // a link keeps its case.
        final String lower = body.toLowerCase(Locale.ROOT);

        // Close tags are not trimmed, so [/b ] is literal text.
        if (lower.charAt(0) == '/')
            return closeTag(out, lower.substring(1), open);
        if (lower.equals("*")) {
            // A list entry. The entry is not closed by anything in the markup, so the previous one
            // is closed here rather than nesting the new one inside it.
            if (!contains(open, "list"))
                return false;
            if (peekIs(open, "*"))
                out.append(open.pop().close);
            return push(out, open, "*", "<li>", "</li>");
        }

        final int eq = body.indexOf('=');
        // The name is trimmed, and a value after '=' is ignored by tags that take none, so [ b ]
        // and [b=x] both open bold. Only the first '=' splits, which lets a link target contain
        // more of them.
        final String name = (eq < 0 ? lower : lower.substring(0, eq)).trim();
        final String value = eq < 0 ? "" : body.substring(eq + 1).trim();

        switch (name) {
        case "b":
            return push(out, open, name, "<b>", "</b>");
        case "i":
            return push(out, open, name, "<i>", "</i>");
        case "u":
            return push(out, open, name, "<u>", "</u>");
        case "s":
            return push(out, open, name, "<strike>", "</strike>");
        case "center":
            return push(out, open, name, "<div align=\"center\">", "</div>");
        case "list":
            return push(out, open, name, "<ul>", "</ul>");
        case "color":
            // The value goes into the attribute unescaped. The pattern allows only '#' with three
            // to six hex digits, or three to twenty letters.
            if (!COLOR.matcher(value).matches())
                return false;
            return push(out, open, name, "<font color=\"" + value + "\">", "</font>");
        case "size":
            // A value that is not a number, including one too large for an int, leaves the tag
            // literal. [size=40] gives 28px and [size=2] gives 8px.
            final int px = parseSize(value);
            if (px < 0)
                return false;
            return push(out, open, name, "<span style=\"font-size:" + px + "px\">", "</span>");
        case "url":
            // The whole value must match. A target with a space, a quote or an angle bracket, or
            // with no allowed scheme, is not made a link.
            if (!SAFE_URL.matcher(value).matches())
                return false;
            return push(out, open, name, link(value), linkClose(value));
        default:
            return false;
        }
    }

    /** Closes the nearest open tag of the given name; ignores a close with no matching open. */
    private static boolean closeTag(StringBuilder out, String name, Deque<Open> open) {
        // Close names come from the lower-cased body and open names are lower case too, so
        // [B]x[/b] closes.
        if (!contains(open, name))
            return false;
        // Close the intervening tags too, so {@code [b][i]x[/b]} still yields valid HTML.
        while (!open.isEmpty()) {
            final Open o = open.pop();
            out.append(o.close);
            if (o.name.equals(name))
                break;
        }
        return true;
    }

    /** Opens a link, with a class the styling can pick per destination (see {@link #linkClass}). */
    private static String link(String href) {
        return "<a class=\"" + linkClass(href) + "\" href=\"" + escape(href) + "\">";
    }

    private static String linkClose(String href) {
        return "</a>";
    }

    /**
     * The style class for a link target: client links, other TeamSpeak links and external links
     * each get their own.
     */
    public static String linkClass(String href) {
        if (CLIENT_PROTOCOL.matcher(href).find())
            return IDENTITY_LINK_CLASS;
        if (TS_PROTOCOL.matcher(href).find())
            return TS_LINK_CLASS;
        return EXTERNAL_LINK_CLASS;
    }

    private static boolean push(StringBuilder out, Deque<Open> open, String name, String openHtml,
            String closeHtml) {
        out.append(openHtml);
        open.push(new Open(name, closeHtml));
        return true;
    }

    private static boolean contains(Deque<Open> open, String name) {
        for (Open o : open)
            if (o.name.equals(name))
                return true;
        return false;
    }

    private static boolean peekIs(Deque<Open> open, String name) {
        return !open.isEmpty() && open.peek().name.equals(name);
    }

    /** The size in pixels, clamped to 8..28; -1 when the value is not a number. */
    private static int parseSize(String value) {
        try {
            return Math.max(8, Math.min(28, Integer.parseInt(value.trim())));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Emits raw text, escaped, with newlines as line breaks. Bare URLs become links unless the
     * text sits inside an explicit {@code [url]}, where a second link would nest.
     */
    private static void text(StringBuilder out, String raw, Deque<Open> open) {
        if (raw.isEmpty())
            return;
        // Inside an explicit link the text is only escaped; linkifying it would nest an <a> inside
        // the open one.
        if (contains(open, "url")) {
            out.append(escape(raw).replace("\n", "<br>"));
            return;
        }
        // Text arrives in pieces between tags, so an address broken by a tag is linked only up to
        // that tag.
        final Matcher m = PLAIN_URL.matcher(raw);
        int last = 0;
        while (m.find()) {
            // Newlines become <br> after escaping, which leaves them untouched.
            out.append(escape(raw.substring(last, m.start())).replace("\n", "<br>"));
            final String url = m.group();
            final String href = url.regionMatches(true, 0, "www.", 0, 4) ? "http://" + url : url;
            out.append(link(href)).append(escape(url)).append(linkClose(href));
            last = m.end();
        }
        out.append(escape(raw.substring(last)).replace("\n", "<br>"));
    }

    /**
     * An entry on the open-tag stack: its lower-case name, used by closes and lookups, and the
     * HTML that closes it.
     */
    private static final class Open {
        final String name;
        final String close;

        Open(String name, String close) {
            this.name = name;
            this.close = close;
        }
    }
}
