package com.talravik.sound;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A sound pack: a directory holding sound files and a {@code settings.ini} that says what each
 * {@link SoundEvent} does.
 *
 * <p>Section {@code [info]} holds {@code name}, {@code author} and {@code version}. Every other
 * line whose key is an event id, in any case, assigns that event its {@link SoundScript}, e.g.
 * {@code client_connection_connected_server = play("connected.wav")}; file names are relative to
 * the pack directory.</p>
 */
public final class SoundPack {

    private static final String INI = "settings.ini";

    private final String id;
    private final File dir;
    private final String name;
    private final String author;
    private final String version;
    private final Map<SoundEvent, SoundScript> scripts;

    private SoundPack(String id, File dir, String name, String author, String version,
                      Map<SoundEvent, SoundScript> scripts) {
        this.id = id;
        this.dir = dir;
        this.name = name;
        this.author = author;
        this.version = version;
        this.scripts = scripts;
    }

    /** The directory's name, which the settings store to remember the chosen pack. */
    public String id() {
        return id;
    }

    /** The name from {@code [info]}, or the id when the pack names none. */
    public String name() {
        return name;
    }

    /** The author from {@code [info]}, or "" if not given. */
    public String author() {
        return author;
    }

    /** The version from {@code [info]}, or "" if not given. */
    public String version() {
        return version;
    }

    /** The pack's rule for {@code event}, or {@code null} when it has none. */
    public SoundScript script(SoundEvent event) {
        return scripts.get(event);
    }

    /** The sound file {@code name} (relative to the pack directory), or {@code null} if there is none. */
    public File file(String name) {
        File file = new File(dir, name);
        return file.isFile() ? file : null;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Reads the pack in {@code dir}, or returns {@code null} if the directory has no readable
     * {@code settings.ini} (found ignoring case).
     */
    public static SoundPack load(File dir) {
        File[] inis = dir.listFiles(f -> f.isFile() && f.getName().equalsIgnoreCase(INI));
        if (inis == null || inis.length == 0) {
            return null;
        }
        List<String> lines;
        try {
            // Decoded leniently: a byte that is not UTF-8 becomes a replacement character
            // instead of failing the whole pack.
            lines = new String(Files.readAllBytes(inis[0].toPath()), StandardCharsets.UTF_8).lines().toList();
        } catch (IOException e) {
            return null;
        }

        Map<String, String> info = new LinkedHashMap<>();
        Map<SoundEvent, SoundScript> scripts = new EnumMap<>(SoundEvent.class);
        String section = "";
        for (String line : lines) {
            String trimmed = line.trim();
            // Comments only at line start, as in icon packs.
            if (trimmed.isEmpty() || trimmed.startsWith("#") || trimmed.startsWith(";")) {
                continue;
            }
            if (trimmed.startsWith("[") && trimmed.endsWith("]")) {
                section = trimmed.substring(1, trimmed.length() - 1).trim().toLowerCase(Locale.ROOT);
                continue;
            }
            // Split at the first '=', so a say(...) text may itself contain '='.
            int eq = trimmed.indexOf('=');
            if (eq < 0) {
                continue;
            }
            String key = trimmed.substring(0, eq).trim();
            String value = trimmed.substring(eq + 1).trim();
            if (section.equals("info")) {
                info.put(key.toLowerCase(Locale.ROOT), unquote(value));
                continue;
            }
            // Unknown keys and values that are neither play(...) nor say(...) are skipped; a
            // repeated event keeps its last valid rule.
            SoundEvent event = SoundEvent.byId(key);
            SoundScript script = SoundScript.parse(value);
            if (event != null && script != null) {
                scripts.put(event, script);
            }
        }

        String id = dir.getName();
        String name = info.getOrDefault("name", "");
        return new SoundPack(id, dir, name.isEmpty() ? id : name,
                info.getOrDefault("author", ""), info.getOrDefault("version", ""), scripts);
    }

    /** Removes one pair of surrounding double quotes: {@code "Default"} gives {@code Default}. */
    private static String unquote(String value) {
        return value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")
                ? value.substring(1, value.length() - 1) : value;
    }
}
