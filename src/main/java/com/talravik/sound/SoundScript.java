package com.talravik.sound;

import java.util.Map;

/**
 * One command out of a sound pack: {@code play("snd_connect.wav")} or
 * {@code say("${nickname} was kicked")}.
 *
 * <p>Only {@code play(...)} and {@code say(...)} are supported; anything else resolves to
 * nothing.</p>
 *
 * @param kind     which call the line makes
 * @param argument the call's argument, unquoted; for {@link Kind#PLAY} this is a file name, for
 *                 {@link Kind#SAY} it is text to speak
 */
public record SoundScript(Kind kind, String argument) {

    /** The supported calls. */
    public enum Kind {
        /** {@code play("file.wav")}: a sound file. */
        PLAY,
        /** {@code say("template")}: text to speak. */
        SAY
    }

    /**
     * Parses a value such as {@code play("snd_connect.wav")}. Returns null for anything that is
     * not a {@code play(...)} or {@code say(...)} call with a non-empty argument.
     */
    public static SoundScript parse(String value) {
        if (value == null) {
            return null;
        }
        String v = value.trim();
        if (v.isEmpty()) {
            return null;
        }
        // Matching is case-sensitive and allows no space before the parenthesis, so "Play(" or
        // "play (" yields null.
        Kind kind = v.startsWith("play(") ? Kind.PLAY : v.startsWith("say(") ? Kind.SAY : null;
        if (kind == null) {
            return null;
        }
        int open = v.indexOf('(');
        // The last ')' is used so a say argument may itself contain parentheses: say("a (b)")
        // gives a (b).
        int close = v.lastIndexOf(')');
        // This also catches a missing ')', where lastIndexOf returns -1.
        if (close <= open) {
            return null;
        }
        String arg = v.substring(open + 1, close).trim();
        // Only one pair of surrounding double quotes is removed; an unquoted argument is accepted
        // as is.
        if (arg.length() >= 2 && arg.startsWith("\"") && arg.endsWith("\"")) {
            arg = arg.substring(1, arg.length() - 1);
        }
        return arg.isEmpty() ? null : new SoundScript(kind, arg);
    }

    /**
     * Substitutes {@code ${name}} variables into the argument.
     *
     * <p>Unknown variables resolve to the empty string; an unterminated {@code ${} is kept
     * verbatim.</p>
     */
    public String resolve(Map<String, String> variables) {
        String text = argument;
        int from = 0;
        StringBuilder out = new StringBuilder();
        while (true) {
            int start = text.indexOf("${", from);
            if (start < 0 || text.indexOf('}', start) < 0) {
                return out.append(text.substring(from)).toString();
            }
            int end = text.indexOf('}', start);
            // The name is taken verbatim, so "${ nick }" looks up " nick " with its spaces.
            String name = text.substring(start + 2, end);
            String value = variables == null ? null : variables.get(name);
            out.append(text, from, start).append(value == null ? "" : value);
            from = end + 1;
        }
    }
}
