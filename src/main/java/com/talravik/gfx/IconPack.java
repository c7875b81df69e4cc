package com.talravik.gfx;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * A TeamSpeak icon pack: png or svg icons registered under a key, loaded from a
 * ZIP archive or a directory.
 *
 * <p>A pack may describe its files in a {@code settings.ini}: section
 * {@code [gfxfiles]} maps keys to file names, {@code [info]} holds e.g. the
 * {@code name}, and {@code [options]} may set {@code FALLBACK}. If there is no
 * {@code settings.ini}, icons are found by naming convention: the file name without
 * extension is the key, an optional prefix {@code NxN_} marks the size.
 */
public final class IconPack {

    private static final String INI = "settings.ini";

    /** Leading size marker in a file name, e.g. {@code 16x16_} or {@code 32x32_}. */
    private static final Pattern SIZED = Pattern.compile("(\\d+)x(\\d+)_(.+)");

    /** A file in the pack: its path within the pack and the size marked there. */
    private record Entry(String path, int size) {}

    private final String id;
    private final File source;
    private final String name;
    private final boolean zipped;
    private final boolean fallback;
    private final Map<String, List<Entry>> entries;

    private IconPack(String id, File source, String name, boolean zipped, boolean fallback,
                     Map<String, List<Entry>> entries) {
        this.id = id;
        this.source = source;
        this.name = name;
        this.zipped = zipped;
        this.fallback = fallback;
        this.entries = entries;
    }

    public String id() {
        return id;
    }

    public String name() {
        return name;
    }

    public File source() {
        return source;
    }

    /**
     * Whether the pack's {@code settings.ini} allows falling back to another pack
     * for missing icons (default: yes).
     */
    public boolean fallsBack() {
        return fallback;
    }

    /** All names icons are registered under, sorted. */
    public List<String> keys() {
        return new ArrayList<>(new TreeSet<>(entries.keySet()));
    }

    public boolean has(String key) {
        return entries.containsKey(normalizeKey(key));
    }

    /**
     * Icon bytes best fitting {@code preferredSize} (png or svg). {@code null} if the
     * pack does not know the key or the file cannot be read.
     */
    public byte[] icon(String key, int preferredSize) {
        Entry entry = select(entries.get(normalizeKey(key)), preferredSize);
        if (entry == null) {
            return null;
        }
        try {
            return zipped
                    ? readFromZip(entry.path())
                    : Files.readAllBytes(new File(source, entry.path()).toPath());
        } catch (IOException e) {
            return null;
        }
    }

    /** Whether the icon for {@code key}/{@code preferredSize} is a vector graphic (svg). */
    public boolean isVector(String key, int preferredSize) {
        Entry entry = select(entries.get(normalizeKey(key)), preferredSize);
        return entry != null && entry.path().toLowerCase(Locale.ROOT).endsWith(".svg");
    }

    @Override
    public String toString() {
        return name;
    }

    /** The first unsized candidate or one at least {@code preferredSize}, else the last (biggest). */
    private static Entry select(List<Entry> candidates, int preferredSize) {
        if (candidates == null || candidates.isEmpty()) {
            return null;
        }
        // Convention lists are sorted by ascending size, so an unsized file (size 0) always wins.
        // Example: sizes 16 and 32 with preferredSize 24 give 32, and preferredSize 64 gives 32 as
        // the largest. Mapped entries have one unsized candidate, so size is ignored for them.
        for (Entry e : candidates) {
            if (e.size() == 0 || e.size() >= preferredSize) {
                return e;
            }
        }
        return candidates.get(candidates.size() - 1);
    }

    private byte[] readFromZip(String path) throws IOException {
        // The archive is opened anew for every icon read.
        try (ZipFile zip = new ZipFile(source)) {
            ZipEntry e = zip.getEntry(path);
            // Returns null for a path missing from the archive, and icon passes this on as null.
            if (e == null) {
                return null;
            }
            try (InputStream in = zip.getInputStream(e)) {
                return in.readAllBytes();
            }
        }
    }

    /**
     * Lookups ignore surrounding spaces and case, and null is treated as the empty key.
     */
    private static String normalizeKey(String key) {
        return key == null ? "" : key.trim().toUpperCase(Locale.ROOT);
    }

    // --- laden ---

    /**
     * Reads an icon pack from a ZIP file or directory, or returns {@code null}.
     */
    public static IconPack load(File source) {
        if (source == null) {
            return null;
        }
        // Any regular file is tried as a ZIP, but listZip rejects names not ending in .zip.
        boolean zipped = source.isFile();
        if (!zipped && !source.isDirectory()) {
            return null;
        }

        // 1. all files of the pack
        Map<String, Long> files = zipped ? listZip(source) : listDirectory(source);
        if (files == null || files.isEmpty()) {
            return null;
        }

        // 2. the settings.ini, if present
        String iniPath = files.keySet().stream()
                .filter(p -> p.equalsIgnoreCase(INI))
                .findFirst().orElse(null);
        Map<String, String> mapping = new LinkedHashMap<>();
        Map<String, String> info = new LinkedHashMap<>();
        boolean fallback = true;
        // The presence of a top-level settings.ini alone decides the lookup mode. Even if it
        // cannot be read or maps nothing, naming convention is not used, and load then returns
        // null.
        if (iniPath != null) {
            byte[] ini = read(source, zipped, iniPath);
            if (ini != null) {
                fallback = parseIni(ini, mapping, info);
            }
        }

        // 3. resolve file names: from settings.ini if present, else by convention
        Map<String, List<Entry>> entries = iniPath != null
                ? fromMapping(mapping, files)
                : byConvention(files);
        if (entries.isEmpty()) {
            return null;
        }

        // The ID is the file or directory name including extension, e.g. default_colored_2014.zip,
        // which is what settings and IconPacks.select compare against.
        String id = source.getName();
        String name = info.getOrDefault("name", displayName(id));
        return new IconPack(id, source, name, zipped, fallback, entries);
    }

    /** A display name from the file name: {@code default_colored_2014.zip} → {@code Default Colored 2014}. */
    private static String displayName(String fileName) {
        // Only the first letter of each word is raised; the rest keeps its case. If no word
        // remains, the raw file name is used.
        String base = fileName.toLowerCase(Locale.ROOT).endsWith(".zip")
                ? fileName.substring(0, fileName.length() - 4) : fileName;
        StringBuilder out = new StringBuilder();
        for (String word : base.split("[_\\-\\s]+")) {
            if (word.isEmpty()) {
                continue;
            }
            if (out.length() > 0) {
                out.append(' ');
            }
            out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return out.length() == 0 ? fileName : out.toString();
    }

    /**
     * Parses the settings.ini. Fills {@code mapping} from {@code [gfxfiles]} and
     * {@code info} from {@code [info]}; returns the FALLBACK value (default: true).
     */
    private static boolean parseIni(byte[] data, Map<String, String> mapping,
                                    Map<String, String> info) {
        boolean fallback = true;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                new ByteArrayInputStream(data), StandardCharsets.UTF_8))) {
            String section = "";
            String line;
            while ((line = in.readLine()) != null) {
                String trimmed = line.trim();
                // Comments are recognized only at line start; a ';' or '#' after a value stays
                // part of it.
                if (trimmed.isEmpty() || trimmed.startsWith("#") || trimmed.startsWith(";")) {
                    continue;
                }
                if (trimmed.startsWith("[") && trimmed.endsWith("]")) {
                    // Section names are trimmed and lower-cased. Lines before the first header
                    // fall into section "" and are ignored.
                    section = trimmed.substring(1, trimmed.length() - 1).trim()
                            .toLowerCase(Locale.ROOT);
                    continue;
                }
                // Split at the first '=', so a value may itself contain '='.
                int eq = trimmed.indexOf('=');
                if (eq < 0) {
                    continue;
                }
                String key = trimmed.substring(0, eq).trim();
                String value = trimmed.substring(eq + 1).trim();
                switch (section) {
                    case "gfxfiles" -> {
                        if (!value.isEmpty()) {
                            // Keys are normalized like lookups, and a repeated key keeps the last
                            // file name.
                            mapping.put(normalizeKey(key), value);
                        }
                    }
                    case "options" -> {
                        if (key.equalsIgnoreCase("FALLBACK")) {
                            // Only the literal value false, in any case, disables fallback; any
                            // other value, including empty, keeps it on. A later FALLBACK line
                            // overrides an earlier one.
                            fallback = !value.equalsIgnoreCase("false");
                        }
                    }
                    // Info keys are lower-cased, so Name= and name= both supply the display name.
                    case "info" -> info.put(key.toLowerCase(Locale.ROOT), value);
                    default -> {
                        // unknown sections are ignored
                    }
                }
            }
        } catch (IOException ignored) {
            // whatever was read so far is kept
        }
        return fallback;
    }

    /** Resolves mapping file names against the existing files (case-tolerant). */
    private static Map<String, List<Entry>> fromMapping(Map<String, String> mapping,
                                                        Map<String, Long> files) {
        Map<String, List<Entry>> entries = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : mapping.entrySet()) {
            String path = resolve(e.getValue(), files);
            if (path != null) {
                entries.put(e.getKey(), List.of(new Entry(path, 0)));
            }
        }
        return entries;
    }

    /**
     * Sorts top-level png/svg files by the naming convention: the name before the last
     * point is the key, a prefix {@code NxN_} marks the size. Entries of one key are
     * sorted by ascending size.
     */
    private static Map<String, List<Entry>> byConvention(Map<String, Long> files) {
        Map<String, List<Entry>> entries = new LinkedHashMap<>();
        for (String path : files.keySet()) {
            int dot = path.lastIndexOf('.');
            // Only top-level names count. Directory packs list top-level files only, and ZIP paths
            // containing '/' are skipped here.
            if (dot < 0 || path.indexOf('/') >= 0) {
                continue;
            }
            String ext = path.substring(dot + 1).toLowerCase(Locale.ROOT);
            if (!ext.equals("png") && !ext.equals("svg")) {
                continue;
            }
            String base = path.substring(0, dot);
            int size = 0;
            Matcher m = SIZED.matcher(base);
            // Only the first number is used as size. 16x16_play.png becomes key PLAY with size 16,
            // and play.png becomes key PLAY with size 0.
            if (m.matches()) {
                size = Integer.parseInt(m.group(1));
                base = m.group(3);
            }
            entries.computeIfAbsent(normalizeKey(base), k -> new ArrayList<>())
                    .add(new Entry(path, size));
        }
        for (List<Entry> candidates : entries.values()) {
            // List.sort is stable, so files of equal size, e.g. a png and an svg, keep listing
            // order.
            candidates.sort((a, b) -> Integer.compare(a.size(), b.size()));
        }
        return entries;
    }

    /** The real file name for a name from the mapping - exact or ignoring case. */
    private static String resolve(String fileName, Map<String, Long> files) {
        // An exact match wins. Otherwise the first case-insensitive match in listing order is
        // used.
        if (files.containsKey(fileName)) {
            return fileName;
        }
        for (String path : files.keySet()) {
            if (path.equalsIgnoreCase(fileName)) {
                return path;
            }
        }
        return null;
    }

    private static byte[] read(File source, boolean zipped, String path) {
        try {
            if (!zipped) {
                return Files.readAllBytes(new File(source, path).toPath());
            }
            try (ZipFile zip = new ZipFile(source)) {
                ZipEntry e = zip.getEntry(path);
                if (e == null) {
                    return null;
                }
                try (InputStream in = zip.getInputStream(e)) {
                    return in.readAllBytes();
                }
            }
        } catch (IOException e) {
            return null;
        }
    }

    /** All files of a ZIP with path and size, or {@code null} if it cannot be opened. */
    private static Map<String, Long> listZip(File file) {
        if (!file.getName().toLowerCase(Locale.ROOT).endsWith(".zip")) {
            return null;
        }
        Map<String, Long> files = new LinkedHashMap<>();
        try (ZipFile zip = new ZipFile(file)) {
            zip.stream().filter(e -> !e.isDirectory())
                    .forEach(e -> files.put(e.getName(), e.getSize()));
        } catch (IOException e) {
            return null;
        }
        return files;
    }

    private static Map<String, Long> listDirectory(File dir) {
        Map<String, Long> files = new LinkedHashMap<>();
        File[] children = dir.listFiles(File::isFile);
        if (children == null) {
            return files;
        }
        for (File f : children) {
            files.put(f.getName(), f.length());
        }
        return files;
    }
}
