/*
 * Keeps an ordered, in-memory list of away-message texts and persists it as a Properties file in
 * the .ts3jclient folder of the user's home directory. load() builds an instance from that file,
 * or from four built-in texts when the file is missing or unreadable. Callers edit through add,
 * set, remove or the live list from all(), and changes reach disk only when save() rewrites a
 * count key plus message.0 to message.N-1.
 */
package com.talravik.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Persistent list of away-message presets, stored in {@code ~/.ts3jclient/away.properties}.
 */
public final class AwayMessages {

    private static final File DIR = new File(System.getProperty("user.home"), ".ts3jclient");
    private static final File FILE = new File(DIR, "away.properties");

    private final List<String> entries = new ArrayList<>();

    public List<String> all() { return entries; }

    /**
     * Null becomes empty because Properties rejects null values when save() copies the entries in.
     */
    public void add(String message) { entries.add(message == null ? "" : message); }

    public void set(int index, String message) {
        if (index >= 0 && index < entries.size()) {
            entries.set(index, message == null ? "" : message);
        }
    }

    public void remove(int index) {
        if (index >= 0 && index < entries.size()) entries.remove(index);
    }

    public static AwayMessages load() {
        AwayMessages m = new AwayMessages();
        // Defaults apply only when the file is absent or fails to load; a saved file with count=0
        // reloads as an empty list.
        if (!FILE.isFile()) return m.withDefaults();
        Properties p = new Properties();
        try (FileInputStream in = new FileInputStream(FILE)) {
            p.load(in);
        } catch (Exception ignored) {
            return m.withDefaults();
        }
        int count = parseInt(p.getProperty("count"), 0);
        for (int i = 0; i < count; i++) {
            String text = p.getProperty("message." + i);
            // Blank texts are dropped, so a list saved as ["A", "", "B"] reloads as ["A", "B"] and
            // later indices shift down by one.
            if (text != null && !text.isBlank()) m.entries.add(text);
        }
        return m;
    }

    public void save() {
        Properties p = new Properties();
        p.setProperty("count", Integer.toString(entries.size()));
        for (int i = 0; i < entries.size(); i++) {
            p.setProperty("message." + i, entries.get(i));
        }
        try {
            if (!DIR.isDirectory()) DIR.mkdirs();
            try (FileOutputStream out = new FileOutputStream(FILE)) {
                p.store(out, "TS3J client away messages");
            }
        } catch (Exception ignored) {
        }
    }

    private AwayMessages withDefaults() {
        entries.add("Away from keyboard");
        entries.add("Be right back");
        entries.add("Lunch");
        entries.add("Busy");
        return this;
    }

    private static int parseInt(String v, int def) {
        if (v == null) return def;
        try { return Integer.parseInt(v.trim()); } catch (NumberFormatException ignored) { return def; }
    }
}
