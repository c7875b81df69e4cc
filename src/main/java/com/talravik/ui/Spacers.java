package com.talravik.ui;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Channel-spacer name parsing.
 *
 * <p>Spacers are channels named {@code [spacer...]text}, optionally with an
 * alignment prefix before {@code spacer}: {@code *} (repeat-fill), {@code l},
 * {@code c} or {@code r}. Anything between {@code spacer} and the closing
 * bracket is ignored; the rest of the name is the caption.</p>
 */
public final class Spacers {

    /** {@code align} is one of {@code '*'}, {@code 'c'}, {@code 'r'}, {@code 'l'}. */
    public static final class Spacer {
        public final char align;        // '*' repeat-fill, 'c'/'r'/'l' alignment
        public final String caption;    // text to align or the fill pattern itself
        Spacer(char align, String caption) {
            this.align = align;
            this.caption = caption;
        }
    }

    // matches `[spacer]`, `[*spacer0]`, `[cspacer1]` and friends; the trailing
    // capture group is the caption or fill pattern.
    private static final Pattern PATTERN =
            Pattern.compile("^\\[(\\*|[lcr])?spacer[^\\]]*\\](.*)$");

    private Spacers() {}

    /** Parse a channel name into a {@link Spacer}, or {@code null} if it's a normal channel. */
    public static Spacer parse(String channelName) {
        if (channelName == null) return null;
        Matcher m = PATTERN.matcher(channelName);
        if (!m.matches()) return null;
        String tag = m.group(1);
        // No prefix means left alignment.
        char align = (tag == null || tag.isEmpty()) ? 'l' : tag.charAt(0);
        return new Spacer(align, m.group(2));
    }

    /** {@code true} if the channel name marks a spacer row. */
    public static boolean isSpacer(String channelName) {
        return parse(channelName) != null;
    }

    /**
     * Render a spacer to a string of roughly {@code width} visible chars.
     * For repeat-fill the caption tiles to fill the row; for alignment
     * spacers the caption is padded with spaces to the matching side.
     */
    public static String render(Spacer s, int width) {
        String caption = s.caption == null ? "" : s.caption;
        if (s.align == '*') {
            // An empty fill pattern would never grow the builder, so it returns early.
            if (caption.isEmpty()) return "";
            StringBuilder sb = new StringBuilder();
            do sb.append(caption); while (sb.length() < width);
            // Output is cut to width but never shorter than one whole caption. Example: "-=" at
            // width 5 builds "-=-=-=" (6) and returns "-=-=-". A 50-char caption at width 40 comes
            // back whole.
            return sb.substring(0, Math.max(caption.length(), Math.min(sb.length(), width)));
        } else if (s.align == 'c') {
            // Example: width 40 and "Lobby" (5) give 17 leading spaces. A caption wider than width
            // gets none.
            int pad = Math.max(0, (width - caption.length()) / 2);
            return " ".repeat(pad) + caption;
        } else if (s.align == 'r') {
            // Example: width 40 and "Lobby" give 35 leading spaces, putting the caption at the
            // right.
            int pad = Math.max(0, width - caption.length());
            return " ".repeat(pad) + caption;
        }
        // left / default: caption as is
        return caption;
    }
}
