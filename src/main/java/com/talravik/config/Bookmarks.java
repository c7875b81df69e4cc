/*
 * Holds the ordered list of saved server bookmarks and persists it as a Properties file in
 * ~/.ts3jclient. load() rebuilds Bookmark objects from keys of the form bookmark.N.field for N
 * below the stored count. save() rewrites the whole file from the current list. Edits made through
 * add, remove, the live list or the Bookmark objects themselves stay in memory until save() runs.
 * startupBookmarks() filters those same objects by their autoconnect flag.
 */
package com.talravik.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Persistent list of saved server bookmarks, stored in {@code ~/.ts3jclient/bookmarks.properties}.
 * Each bookmark mirrors the fields of {@link Bookmark}; entries are serialized indexed by position
 * so the order is preserved.
 */
public final class Bookmarks {

    private static final File DIR = new File(System.getProperty("user.home"), ".ts3jclient");
    private static final File FILE = new File(DIR, "bookmarks.properties");

    private final List<Bookmark> entries = new ArrayList<>();

    public List<Bookmark> all() { return entries; }

    public void add(Bookmark b) { entries.add(b); }

    public void remove(int index) {
        if (index >= 0 && index < entries.size()) entries.remove(index);
    }

    /** All bookmarks flagged for autoconnect on startup. */
    public List<Bookmark> startupBookmarks() {
        List<Bookmark> out = new ArrayList<>();
        // The result is a fresh list but shares the Bookmark objects, so edits to them still reach
        // save().
        for (Bookmark b : entries) if (b.connectOnStartup) out.add(b);
        return out;
    }

    public static Bookmarks load() {
        Bookmarks b = new Bookmarks();
        if (!FILE.isFile()) return b;
        Properties p = new Properties();
        try (FileInputStream in = new FileInputStream(FILE)) {
            p.load(in);
        } catch (Exception ignored) {
            return b;
        }
        // A missing or non-numeric count reads as 0, giving an empty list; keys beyond the count
        // are ignored.
        int count = parseInt(p.getProperty("count"), 0);
        for (int i = 0; i < count; i++) {
            String prefix = "bookmark." + i + ".";
            Bookmark bm = new Bookmark();
            bm.label = p.getProperty(prefix + "label", "");
            bm.address = p.getProperty(prefix + "address", "");
            // A missing or unparsable port falls back to 9987, the same default the Bookmark field
            // uses.
            bm.port = parseInt(p.getProperty(prefix + "port"), 9987);
            bm.nickname = p.getProperty(prefix + "nickname", "");
            bm.password = p.getProperty(prefix + "password", "");
            bm.identityId = p.getProperty(prefix + "identityId", "");
            bm.channel = p.getProperty(prefix + "channel", "");
            bm.channelPassword = p.getProperty(prefix + "channelPassword", "");
            bm.connectOnStartup = Boolean.parseBoolean(p.getProperty(prefix + "connectOnStartup", "false"));
            // Entries with a blank address are skipped, so saved indices 0, 1, 2 where 1 has no
            // address reload as two entries that the next save() renumbers 0 and 1.
            if (bm.address != null && !bm.address.isBlank()) b.entries.add(bm);
        }
        return b;
    }

    public void save() {
        Properties p = new Properties();
        p.setProperty("count", Integer.toString(entries.size()));
        for (int i = 0; i < entries.size(); i++) {
            Bookmark bm = entries.get(i);
            String prefix = "bookmark." + i + ".";
            // nullToEmpty is needed because Properties refuses null values; a null label therefore
            // reloads as empty and displays as address:port.
            p.setProperty(prefix + "label", nullToEmpty(bm.label));
            p.setProperty(prefix + "address", nullToEmpty(bm.address));
            p.setProperty(prefix + "port", Integer.toString(bm.port));
            p.setProperty(prefix + "nickname", nullToEmpty(bm.nickname));
            p.setProperty(prefix + "password", nullToEmpty(bm.password));
            p.setProperty(prefix + "identityId", nullToEmpty(bm.identityId));
            p.setProperty(prefix + "channel", nullToEmpty(bm.channel));
            p.setProperty(prefix + "channelPassword", nullToEmpty(bm.channelPassword));
            p.setProperty(prefix + "connectOnStartup", Boolean.toString(bm.connectOnStartup));
        }
        try {
            if (!DIR.isDirectory()) DIR.mkdirs();
            try (FileOutputStream out = new FileOutputStream(FILE)) {
                p.store(out, "TS3J client bookmarks");
            }
        } catch (Exception ignored) {
        }
    }

    private static int parseInt(String v, int def) {
        if (v == null) return def;
        try { return Integer.parseInt(v.trim()); } catch (NumberFormatException ignored) { return def; }
    }

    private static String nullToEmpty(String s) { return s == null ? "" : s; }
}
