package com.talravik.sound;

import com.talravik.config.InstallDirs;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Locates the sound packs available on this installation. */
public final class SoundPacks {
    private SoundPacks() {}

    /**
     * Every valid sound pack, sorted by name. Where several search roots hold a pack with the same
     * id, the first one found wins; a root that cannot be listed holds no packs and is not an
     * error.
     *
     * @param userDirectory the user's sound pack directory
     * @param extraDirectory optional additional pack directory from the settings
     */
    public static List<SoundPack> findAll(File userDirectory, String extraDirectory) {
        // Insertion order plus putIfAbsent makes earlier search roots win over later ones holding
        // a pack with the same id.
        Map<String, SoundPack> byId = new LinkedHashMap<>();
        for (File root : InstallDirs.searchRoots("sound", userDirectory, extraDirectory)) {
            // listFiles returns null when the root is missing, is not a directory, or cannot be
            // read.
            File[] entries = root.listFiles(File::isDirectory);
            if (entries == null) {
                continue;
            }
            for (File dir : entries) {
                SoundPack pack = SoundPack.load(dir);
                if (pack != null) {
                    byId.putIfAbsent(pack.id(), pack);
                }
            }
        }
        List<SoundPack> packs = new ArrayList<>(byId.values());
        // Sorted case-insensitively, so the fallback in select is the pack whose name comes first
        // alphabetically.
        packs.sort(Comparator.comparing(p -> p.name().toLowerCase(Locale.ROOT)));
        return packs;
    }

    /** The pack whose id is {@code id}, or the first available pack, or null if there are none. */
    public static SoundPack select(List<SoundPack> packs, String id) {
        for (SoundPack p : packs) {
            if (p.id().equals(id)) {
                return p;
            }
        }
        return packs.isEmpty() ? null : packs.get(0);
    }
}
