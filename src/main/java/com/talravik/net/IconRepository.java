package com.talravik.net;

import com.talravik.config.Settings;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Resolves server icon ids to image bytes.
 *
 * <p>Icons with ids up to {@link #MAX_BUNDLED_ID} come from the bundled {@code /icons/group_<id>.png}
 * resources; anything larger is a custom server icon and is downloaded on demand through the
 * {@link Fetcher}. Downloaded icons are cached under the config directory.
 */
public final class IconRepository {

    /** Largest icon id that can be served from the bundled resources. */
    public static final int MAX_BUNDLED_ID = 1000;

    /** Fetches one icon id from the server. */
    public interface Fetcher {
        byte[] fetchIcon(long id) throws Exception;
    }

    private final Fetcher fetcher;
    private final Runnable onIconLoaded;
    /**
     * readDiskCache, writeDiskCache and file() must build the same "icon_<id>.png" name or cached
     * icons are never found.
     */
    private final File cacheDir = new File(Settings.configDir(), "icons");
    private final Map<Long, byte[]> icons = new ConcurrentHashMap<>();
    /**
     * Ids with a download queued or running. The atomic add in get() ensures one task per id even
     * with concurrent callers.
     */
    private final Set<Long> pending = ConcurrentHashMap.newKeySet();
    /**
     * Ids get() will not download again until retryFailed() clears this set.
     */
    private final Set<Long> failed = ConcurrentHashMap.newKeySet();
    /**
     * One daemon thread: downloads run one at a time and do not keep the JVM alive.
     */
    private final ExecutorService downloads = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "ts3j-icons");
        t.setDaemon(true);
        return t;
    });

    /** @param onIconLoaded invoked from the download thread whenever an icon becomes available. */
    public IconRepository(Fetcher fetcher, Runnable onIconLoaded) {
        this.fetcher = fetcher;
        this.onIconLoaded = onIconLoaded;
    }

    /**
     * The icon's bytes, looked up in memory, then the bundled resources, then the disk cache.
     * Custom icons not found anywhere are downloaded in the background; this returns {@code null}
     * until the download lands and {@code onIconLoaded} fires.
     */
    public byte[] get(long iconId) {
        // Normalize before every lookup so signed and unsigned forms share one entry. Example: -1
        // becomes 4294967295.
        long id = normalize(iconId);
        // Id 0 means no icon.
        if (id == 0) {
            return null;
        }
        byte[] cached = icons.get(id);
        if (cached != null) {
            return cached;
        }
        // Probed for every id, including ids above MAX_BUNDLED_ID.
        byte[] bundled = readBundled(id);
        if (bundled != null) {
            icons.put(id, bundled);
            return bundled;
        }
        // Misses in this range are not remembered, so every call probes the resource again.
        if (id <= MAX_BUNDLED_ID) {
            // Not in the bundle and not a custom icon: never downloaded.
            return null;
        }
        byte[] fromDisk = readDiskCache(id);
        if (fromDisk != null) {
            icons.put(id, fromDisk);
            return fromDisk;
        }
        // Failed ids are checked first so they never enter pending. The task removes the id from
        // pending when it finishes.
        if (!failed.contains(id) && pending.add(id)) {
            downloads.execute(() -> download(id));
        }
        return null;
    }

    /**
     * The icon as a PNG file in the cache directory, or {@code null} when its bytes are not
     * available yet or the file could not be written.
     */
    public File file(long iconId) {
        long id = normalize(iconId);
        // normalize leaves non-negative ids unchanged, so get() sees the same key. A miss here may
        // start a download.
        byte[] data = get(id);
        if (data == null) {
            return null;
        }
        File file = new File(cacheDir, "icon_" + id + ".png");
        // An existing file is assumed to hold these bytes and is not rewritten.
        if (!file.isFile()) {
            writeDiskCache(id, data);
        }
        // Still null if the write failed, since callers need a readable file.
        return file.isFile() ? file : null;
    }

    /** Forget failed downloads so they are tried again. */
    public void retryFailed() {
        failed.clear();
    }

    /** Stop the download thread. */
    public void shutdown() {
        // Interrupts a running fetch and drops queued ones.
        downloads.shutdownNow();
    }

    private void download(long id) {
        try {
            byte[] data = fetcher.fetchIcon(id);
            // An empty or null reply counts as a failure until retryFailed().
            if (data == null || data.length == 0) {
                failed.add(id);
                return;
            }
            // Store in memory before the disk write, so get() serves the icon even if the write
            // fails. The callback runs only after both steps.
            icons.put(id, data);
            writeDiskCache(id, data);
            if (onIconLoaded != null) {
                onIconLoaded.run();
            }
        } catch (IllegalStateException e) {
            // Left retryable, not marked as failed.
        } catch (Exception e) {
            // Any other error marks the id failed, so it is not refetched on every get().
            failed.add(id);
        } finally {
            // Runs on every path, so an id that has not failed can be queued again later.
            pending.remove(id);
        }
    }

    /** Negative ids are signed 32-bit values; map them to their unsigned form. */
    private static long normalize(long iconId) {
        return iconId < 0 ? iconId & 0xFFFFFFFFL : iconId;
    }

    private static byte[] readBundled(long id) {
        // Example: id 300 reads /icons/group_300.png. A missing resource gives null, not an
        // exception.
        try (InputStream in = IconRepository.class.getResourceAsStream("/icons/group_" + id + ".png")) {
            return in == null ? null : in.readAllBytes();
        } catch (IOException e) {
            return null;
        }
    }

    private byte[] readDiskCache(long id) {
        File file = new File(cacheDir, "icon_" + id + ".png");
        if (!file.isFile()) {
            return null;
        }
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            return null;
        }
    }

    private void writeDiskCache(long id, byte[] data) {
        try {
            // A failed mkdirs surfaces as the IOException from the write below.
            cacheDir.mkdirs();
            Files.write(new File(cacheDir, "icon_" + id + ".png").toPath(), data);
        } catch (IOException ignored) {
            // Best effort: the in-memory copy still serves this session.
        }
    }
}
