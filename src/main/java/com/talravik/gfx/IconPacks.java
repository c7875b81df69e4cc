package com.talravik.gfx;

import com.talravik.config.InstallDirs;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Finds icon packs: ZIP archives and directories in the gfx directory of a TS3
 * client installation (TeamSpeak3-Client-&lt;plattform&gt;/gfx/) and further search roots.
 */
public final class IconPacks {

    /** ID of the default icon pack. */
    public static final String DEFAULT_ID = "default.zip";

    private IconPacks() {
    }

    /**
     * Loads all icon packs found in the searched directories.
     *
     * @param userDirectory possibly a directory chosen by the user
     * @param extraDirectory further directory (e.g. setting), empty for none
     * @return all loadable packs, sorted by name
     */
    public static List<IconPack> findAll(File userDirectory, String extraDirectory) {
        // The same pack can be in several locations; the first one found wins.
        Map<String, IconPack> byId = new LinkedHashMap<>();
        for (File root : InstallDirs.searchRoots("gfx", userDirectory, extraDirectory)) {
            File[] children = root.listFiles();
            if (children == null) {
                continue;
            }
            for (File child : children) {
                // Only ZIP archives and directories are considered.
                if (child.isFile() && !child.getName().toLowerCase(Locale.ROOT).endsWith(".zip")) {
                    continue;
                }
                // IDs are file names, so the first root holding a name wins. A name whose load
                // failed stays free for a later root.
                if (!byId.containsKey(child.getName())) {
                    IconPack pack = IconPack.load(child);
                    if (pack != null) {
                        byId.put(pack.id(), pack);
                    }
                }
            }
        }
        List<IconPack> packs = new ArrayList<>(byId.values());
        // Sorted by display name ignoring case. The sort is stable, so equal names keep
        // search-root order.
        packs.sort(Comparator.comparing(p -> p.name().toLowerCase(Locale.ROOT)));
        return packs;
    }

    /** The pack from {@code packs} with this ID, or {@code null}. */
    public static IconPack select(List<IconPack> packs, String id) {
        for (IconPack p : packs) {
            // IDs compare exactly, case included; a null id matches nothing.
            if (p.id().equals(id)) {
                return p;
            }
        }
        return null;
    }

    /** The default pack among the loaded packs, as fallback source. */
    public static IconPack fallback(List<IconPack> packs) {
        // Null when no loaded pack has exactly the ID default.zip.
        return select(packs, DEFAULT_ID);
    }
}
