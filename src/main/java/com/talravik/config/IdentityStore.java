package com.talravik.config;

import com.github.manevolent.ts3j.identity.LocalIdentity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.ini4j.Ini;

/**
 * Persistent store of named identities. Identities live as ini files (the format
 * {@code LocalIdentity.save/read} writes) under {@code ~/.ts3jclient/identities/}, each carrying a
 * human name as an {@code id} field; a small entry id derives the filename and is stable across
 * renames. A bookmark can select any of them by id, and the previous single identity file is
 * migrated in when the store is empty.
 */
public final class IdentityStore {

    /** Default security level for new identities. */
    public static final int DEFAULT_SECURITY_LEVEL = 8;

    private static final File DIR = new File(System.getProperty("user.home"), ".ts3jclient");
    private static final File IDENTITY_DIR = new File(DIR, "identities");

    private final List<IdentityEntry> entries = new ArrayList<>();

    private IdentityStore() {
    }

    /** Loads all stored identities, migrating the legacy single-identity file if the store is empty. */
    public static IdentityStore load(Settings settings) {
        IdentityStore store = new IdentityStore();

        // listFiles returns null when the folder does not exist yet, which the null check covers.
        File[] files = IDENTITY_DIR.listFiles((d, n) -> n.toLowerCase(Locale.ROOT).endsWith(".ini"));
        if (files != null) {
            for (File f : files) {
                IdentityEntry e = read(f);
                if (e != null) store.entries.add(e);
            }
        }

        // Migration runs only on an empty store, so the legacy file is copied in at most once per
        // empty folder.
        if (store.entries.isEmpty()) {
            store.migrateLegacy(settings);
        }
        store.sort();
        return store;
    }

    /** Carries an existing legacy identity file over into the store. */
    private void migrateLegacy(Settings settings) {
        File legacy = settings.identityFile();
        if (legacy == null || !legacy.isFile()) return;

        try {
            LocalIdentity identity = LocalIdentity.read(legacy);
            // An unreadable legacy file is skipped and leaves the store empty.
            create("Default", identity);
        } catch (Exception ignored) {
        }
    }

    public List<IdentityEntry> all() {
        return entries;
    }

    public boolean isEmpty() {
        return entries.isEmpty();
    }

    public IdentityEntry byId(String id) {
        if (id == null || id.isBlank()) return null;
        for (IdentityEntry e : entries) {
            if (e.getId().equals(id)) return e;
        }
        return null;
    }

    /**
     * The identity a bookmark should use: its explicit choice when set, otherwise the active
     * default. When nothing exists yet a "Default" one is generated, and the chosen default is
     * recorded in the settings.
     */
    public IdentityEntry resolve(Settings settings, String preferredId) throws Exception {
        IdentityEntry e = byId(preferredId);
        if (e != null) return e;

        // The entry chosen here becomes the default and is saved, so later calls return the same
        // one.
        e = byId(settings.defaultIdentityId);
        if (e == null) {
            // entries is sorted by name, so the fallback is the alphabetically first identity.
            e = entries.isEmpty() ? generate("Default", DEFAULT_SECURITY_LEVEL) : entries.get(0);
            settings.defaultIdentityId = e.getId();
            settings.save();
        }
        return e;
    }

    /** Forges a fresh identity at the given level (blocking CPU work) and stores it. */
    public IdentityEntry generate(String name, int securityLevel) throws Exception {
        return create(name, LocalIdentity.generateNew(securityLevel));
    }

    /**
     * Imports an existing ini identity file. Without a given name, the embedded {@code id} field is
     * used, falling back to the file name.
     */
    public IdentityEntry importFile(File source, String name) throws IOException {
        LocalIdentity identity = LocalIdentity.read(source);
        // Name precedence: the given name, then the file's embedded id field, then the file name
        // without extension.
        String label = (name != null && !name.isBlank()) ? name : readName(source, null);
        if (label == null || label.isBlank()) label = stripExtension(source.getName());
        return create(label, identity);
    }

    /** Imports an identity from a stream. */
    public IdentityEntry importStream(InputStream in, String name) throws IOException {
        LocalIdentity identity = LocalIdentity.read(in);
        // A stream has no file name, so the fallback is a fixed label.
        return create(name != null && !name.isBlank() ? name : "Imported identity", identity);
    }

    /** Writes the identity to an external ini file. */
    public void exportTo(IdentityEntry entry, File target) throws IOException {
        write(entry.getIdentity(), entry.getName(), target);
    }

    public void rename(IdentityEntry entry, String name) throws IOException {
        if (name == null || name.isBlank()) return;
        // Only the name changes; the id and file name stay put, keeping bookmark references valid.
        entry.setName(name.trim());
        write(entry.getIdentity(), entry.getName(), entry.getFile()); // rewrite the embedded id
        sort();
    }

    /** Deletes the identity and unbinds any bookmark that pointed at it. */
    public void remove(IdentityEntry entry, Settings settings, Bookmarks bookmarks) {
        entries.remove(entry);
        // The file is deleted before settings and bookmarks are updated; the result of delete is
        // not checked.
        entry.getFile().delete();

        if (entry.getId().equals(settings.defaultIdentityId)) {
            // The new default is the first remaining entry in sorted order, or blank when none are
            // left.
            settings.defaultIdentityId = entries.isEmpty() ? "" : entries.get(0).getId();
            settings.save();
        }
        if (bookmarks != null) {
            boolean changed = false;
            for (Bookmark b : bookmarks.all()) {
                if (entry.getId().equals(b.identityId)) {
                    b.identityId = "";
                    changed = true;
                }
            }
            if (changed) bookmarks.save();
        }
    }

    /**
     * Searches key offsets until the identity's security level reaches {@code target}. The best
     * offset found is stored on the identity, and the identity is written back to its file when
     * the search ends. There is no time limit; the {@code progress} callback is the only way to
     * stop early.
     *
     * @param progress called every 65536 offsets with the current level and offset; return
     *                 {@code false} to stop early, or {@code null} to run unattended.
     * @return the achieved security level
     */
    public int improveSecurity(IdentityEntry entry, int target, ImproveProgress progress) throws IOException {
        LocalIdentity identity = entry.getIdentity();
        byte[] publicKey = identity.getPublicKeyString().getBytes(StandardCharsets.US_ASCII);
        MessageDigest sha1 = sha1();

        int best = identity.getSecurityLevel();
        // Resumes from whichever is further, so offsets already searched are not hashed again.
        long offset = Math.max(identity.getKeyOffset(), identity.getLastCheckedKeyOffset());

        try {
            // When the level already meets target the loop never runs, but the finally block still
            // rewrites the file.
            while (best < target) {
                int level = securityLevel(sha1, publicKey, offset);

                if (level > best) {
                    best = level;
                    // Only a strictly higher level moves the stored offset, so the first offset
                    // that reaches a level is kept.
                    identity.setKeyOffset(offset);
                }

                offset++;

                // Coarse progress tick: 65536 hashes apart.
                if ((offset & 0xFFFF) == 0 && progress != null && !progress.onProgress(best, offset)) {
                    break;
                }
            }
        } finally {
            // Remember the high-water mark so a retry resumes instead of re-hashing the same ground.
            identity.setLastCheckedKeyOffset(offset);
            // Runs on a break and on an exception alike; an IOException here replaces any
            // exception already being thrown.
            write(identity, entry.getName(), entry.getFile());
        }
        return best;
    }

    /** Iterative progress + cancellation hook for {@link #improveSecurity}. */
    public interface ImproveProgress {
        /** @return false to stop the climb early. */
        boolean onProgress(int currentSecurityLevel, long offset);
    }

    private IdentityEntry create(String name, LocalIdentity identity) throws IOException {
        // The id is taken from the name at creation and never changes afterwards.
        String id = uniqueId(name);
        File file = new File(IDENTITY_DIR, id + ".ini");
        // The file is written before the entry is added, so a failed write leaves the list
        // unchanged.
        write(identity, name, file);

        IdentityEntry entry = new IdentityEntry(id, name, file, identity);
        entries.add(entry);
        sort();
        return entry;
    }

    private static void write(LocalIdentity identity, String name, File file) throws IOException {
        File dir = file.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        Map<String, String> props = new HashMap<>();
        // The name goes into the ini's id field; readName reads it back from the Identity section.
        props.put("id", name == null ? "" : name);
        identity.save(file, props);
    }

    private static IdentityEntry read(File file) {
        try {
            LocalIdentity identity = LocalIdentity.read(file);
            // The id is the file name stem, for example "my-key" for my-key.ini.
            String id = stripExtension(file.getName());
            String name = readName(file, id);
            return new IdentityEntry(id, name, file, identity);
        } catch (Exception ignored) {
            // Corrupt or non-identity ini left in the folder: skip it.
            return null;
        }
    }

    /** Pulls the human name out of the embedded {@code id} field, without disturbing the key. */
    private static String readName(File file, String fallback) {
        try {
            Ini ini = new Ini(file);
            String name = unquote(ini.get("Identity", "id"));
            return (name == null || name.isBlank()) ? fallback : name;
        } catch (Exception ignored) {
            return fallback;
        }
    }

    private static String unquote(String value) {
        if (value == null) return null;
        String s = value.trim();
        // Strips one pair of surrounding quotes and unescapes inner ones: "a \"b\"" becomes a "b".
        if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) {
            s = s.substring(1, s.length() - 1);
        }
        return s.replace("\\\"", "\"");
    }

    private String uniqueId(String name) {
        // Slug from the name: "My Key!" becomes "my-key"; a name with no letters or digits becomes
        // "identity".
        String base = (name == null ? "" : name).trim().toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9]+", "-")
                .replaceAll("(^-+|-+$)", "");
        if (base.isEmpty()) base = "identity";

        String candidate = base;
        // Suffixes start at 2: a second "my-key" becomes "my-key-2", then "my-key-3".
        for (int i = 2; taken(candidate); i++) {
            candidate = base + "-" + i;
        }
        return candidate;
    }

    private boolean taken(String id) {
        if (byId(id) != null) return true;
        // Files on disk count as taken too, so an unreadable ini skipped by load is never
        // overwritten.
        return new File(IDENTITY_DIR, id + ".ini").exists();
    }

    private void sort() {
        entries.sort(Comparator.comparing(e -> e.getName().toLowerCase(Locale.ROOT)));
    }

    private static String stripExtension(String fileName) {
        int dot = fileName.lastIndexOf('.');
        // The dot > 0 test keeps a name like ".ini" whole; "a.b.ini" becomes "a.b".
        return dot > 0 ? fileName.substring(0, dot) : fileName;
    }

    /** The directory the identity files are stored in. */
    public static File directory() {
        return IDENTITY_DIR;
    }

    // ---------------------------------------------------------------------
    // Proof of work.
    // ---------------------------------------------------------------------

    private static MessageDigest sha1() {
        try {
            return MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e); // SHA-1 is mandated by the JVM spec
        }
    }

    /** {@code level = number of leading zero bits of SHA1(publicKeyBase64 + offsetDecimalAscii)}. */
    private static int securityLevel(MessageDigest sha1, byte[] publicKey, long offset) {
        // The digest is reused across calls, so it is reset before each hash.
        sha1.reset();
        sha1.update(publicKey);
        // The offset is hashed as decimal text: offset 123 adds the bytes "123".
        sha1.update(Long.toString(offset).getBytes(StandardCharsets.US_ASCII));
        return leadingZeroBits(sha1.digest());
    }

    /** Zero bits counted byte by byte, each byte from its lowest bit upwards. */
    private static int leadingZeroBits(byte[] data) {
        int count = 0;
        // An all-zero byte adds 8 and moves on; counting stops at the first set bit.
        for (byte b : data) {
            if (b == 0) {
                count += 8;
                continue;
            }
            // Bits are scanned from the lowest upwards: a digest starting 0x00 0x08 scores 8 + 3 =
            // 11.
            for (int bit = 0; bit < 8; bit++) {
                if ((b & (1 << bit)) != 0) return count;
                count++;
            }
            return count;
        }
        return count;
    }
}
