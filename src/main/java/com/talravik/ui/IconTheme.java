package com.talravik.ui;

import com.github.weisj.jsvg.SVGDocument;
import com.github.weisj.jsvg.parser.LoaderContext;
import com.github.weisj.jsvg.parser.SVGLoader;
import com.github.weisj.jsvg.view.ViewBox;
import com.talravik.config.Settings;
import com.talravik.gfx.IconPack;
import com.talravik.gfx.IconPacks;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

/**
 * The single source of truth for the icons the client draws.
 *
 * <p>Asks the active {@link IconPack} for the key it wants and rasterises the
 * result to the requested size. When no pack is active, or it has no such
 * icon, the lookup returns {@code null} and {@link Icons} falls back to its
 * own painters.
 *
 * <p>Rendered icons are cached, so every node in the tree asking for the same
 * state shares one image. When the pack changes, the cache is dropped and
 * listeners are told, so the UI can redraw.
 */
public final class IconTheme {

    /** Default icon edge in px. */
    public static final int SIZE = 16;

    /** Icon edge in px used on the main toolbar, where buttons are larger. */
    public static final int TOOLBAR_SIZE = 24;

    private static final IconTheme INSTANCE = new IconTheme();

    /**
     * Keyed by "key@size", so the same key at 16 and at 24 px are separate entries.
     */
    private final Map<String, ImageIcon> cache = new ConcurrentHashMap<>();
    /**
     * Copy-on-write, so setPack can walk the listeners while others are being added.
     */
    private final List<Runnable> listeners = new CopyOnWriteArrayList<>();
    /**
     * Volatile because lookups read these without locking while reload and setPack replace them.
     */
    private volatile List<IconPack> packs = List.of();
    private volatile IconPack active;
    /** Pack consulted for icons the active pack lacks, when the active pack falls back. */
    private volatile IconPack fallback;

    private IconTheme() {
    }

    public static IconTheme get() { return INSTANCE; }

    /** The packs found on disk, for the options panel. */
    public List<IconPack> packs() { return packs; }

    /** The pack currently supplying icons, or {@code null} for the built-in set. */
    public IconPack activePack() { return active; }

    /** Rescans the folders and re-applies the pack named in settings. */
    public void reload(Settings settings) {
        packs = IconPacks.findAll(new File(Settings.configDir(), "gfx"), settings.iconPackDir);
        // Set before setPack, so listeners that redraw on the switch already see the new fallback
        // pack.
        fallback = IconPacks.fallback(packs);
        setPack(IconPacks.select(packs, settings.iconPack));
    }

    /** Switches the active pack and invalidates the cache. */
    public void setPack(IconPack pack) {
        // For the same instance the cache is kept and no listeners are told. Setting null when
        // already null does nothing.
        if (active == pack) return;
        // Cleared before listeners run, so their redraw renders from the new pack rather than from
        // stale images. Under the cache's lock, so no lookup of the old pack stores its image after.
        synchronized (cache) {
            active = pack;
            cache.clear();
        }
        for (Runnable listener : listeners) listener.run();
    }

    public void addListener(Runnable listener) { listeners.add(listener); }

    // ---- lookup ---------------------------------------------------------

    /** The icon for {@code key} at the default size, or {@code null}. */
    public static ImageIcon icon(String key) { return icon(key, SIZE); }

    /** The icon for {@code key} rendered at {@code size} px, or {@code null}. */
    public static ImageIcon icon(String key, int size) { return INSTANCE.lookup(key, size); }

    private ImageIcon lookup(String key, int size) {
        if (key == null) return null;
        // For example "SERVER_GREEN@16".
        String cacheKey = key + "@" + size;
        ImageIcon cached = cache.get(cacheKey);
        if (cached != null) return cached;

        IconPack pack = active;
        ImageIcon icon = render(pack, key, size);
        // Only for an active pack that asks for fallback. Never when the fallback is that same
        // pack, which would just render the same miss twice.
        if (icon == null && pack != null && pack.fallsBack() && fallback != pack) {
            icon = render(fallback, key, size);
        }
        // A miss is not cached, nor an image of a pack that setPack has replaced meanwhile.
        synchronized (cache) {
            if (icon != null && active == pack) cache.put(cacheKey, icon);
        }
        return icon;
    }

    /**
     * Rasterises {@code key} from {@code pack} at {@code size}, or {@code null}
     * if the pack has no usable bytes for it. No fallback handling here — the
     * caller decides when and whether to consult the fallback pack.
     */
    private static ImageIcon render(IconPack pack, String key, int size) {
        if (pack == null) return null;
        // Hand the pack the size being drawn.
        byte[] data = pack.icon(key, size);
        // An empty array counts as missing, like null.
        if (data == null || data.length == 0) return null;
        BufferedImage image = pack.isVector(key, size)
                ? rasterize(data, size) : decode(data, size);
        return image == null ? null : new ImageIcon(image);
    }

    // ---- decoding -------------------------------------------------------

    /**
     * Renders an SVG into a {@code size}×{@code size} bitmap.
     *
     * <p>Vector icons scale cleanly to whatever size they are asked for.
     */
    private static BufferedImage rasterize(byte[] data, int size) {
        try {
            // Any parse or render error ends in null, and callers then fall back to their
            // painters.
            SVGDocument document = new SVGLoader().load(
                    new ByteArrayInputStream(data), null, LoaderContext.createDefault());
            if (document == null) return null;
            BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = image.createGraphics();
            try {
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
                // The ViewBox scales the document into the full size×size square.
                document.render(null, g, new ViewBox(size, size));
            } finally {
                g.dispose();
            }
            return image;
        } catch (Exception e) {
            return null;
        }
    }

    /** Decodes a raster icon and scales it to fit a {@code size}×{@code size} square. */
    private static BufferedImage decode(byte[] data, int size) {
        try {
            BufferedImage source = ImageIO.read(new ByteArrayInputStream(data));
            if (source == null) return null;
            // At exact size the image is used as decoded, without a copy into ARGB.
            if (source.getWidth() == size && source.getHeight() == size) return source;

            BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = image.createGraphics();
            try {
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
                // Scales to fit while keeping the aspect ratio. A 32×16 source at size 16 gives
                // factor 0.5, w=16 and h=8, drawn at (0, 4) with transparent bands above and
                // below.
                double factor = Math.min((double) size / source.getWidth(), (double) size / source.getHeight());
                // At least 1 px, so a very thin image still draws.
                int w = Math.max(1, (int) Math.round(source.getWidth() * factor));
                int h = Math.max(1, (int) Math.round(source.getHeight() * factor));
                g.drawImage(source.getScaledInstance(w, h, java.awt.Image.SCALE_SMOOTH),
                        (size - w) / 2, (size - h) / 2, null);
            } finally {
                g.dispose();
            }
            return image;
        } catch (Exception e) {
            return null;
        }
    }
}
