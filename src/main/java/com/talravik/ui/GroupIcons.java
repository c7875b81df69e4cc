package com.talravik.ui;

import com.talravik.net.Group;
import com.talravik.net.IconRepository;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Group and channel icons of one server, drawn at {@link IconTheme#SIZE}.
 *
 * <p>The repository gives built-in group icons from what it bundles and downloads the server's
 * custom icons; until one has landed the icon is left out, and the next lookup after
 * {@code onIconsUpdated} finds it.</p>
 */
final class GroupIcons {

    private final IconRepository icons;
    /** Decoded repository icons by id; misses are not kept, so downloads show up later. */
    private final Map<Long, Icon> decoded = new ConcurrentHashMap<>();

    GroupIcons(IconRepository icons) {
        this.icons = icons;
    }

    /** The icon for {@code iconId}, or {@code null} for id 0 and icons not (yet) available. */
    Icon icon(long iconId) {
        if (iconId == 0) return null;
        Icon cached = decoded.get(iconId);
        if (cached != null) return cached;
        BufferedImage image = decode(icons.get(iconId), IconTheme.SIZE);
        if (image == null) return null;
        Icon icon = new ImageIcon(image);
        decoded.put(iconId, icon);
        return icon;
    }

    /**
     * The icons of a client's server groups, in the given order, then of its channel group
     * (may be null). Groups without an available icon are left out.
     */
    List<Icon> iconsOf(List<Group> serverGroups, Group channelGroup) {
        List<Icon> result = new ArrayList<>();
        for (Group g : serverGroups) {
            Icon icon = icon(g.iconId);
            if (icon != null) result.add(icon);
        }
        if (channelGroup != null) {
            Icon icon = icon(channelGroup.iconId);
            if (icon != null) result.add(icon);
        }
        return result;
    }

    /** Decodes a raster icon and scales it to fit a {@code size}×{@code size} square. */
    private static BufferedImage decode(byte[] data, int size) {
        if (data == null) return null;
        try {
            BufferedImage source = ImageIO.read(new ByteArrayInputStream(data));
            if (source == null) return null;
            BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = image.createGraphics();
            try {
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                // Keeps the aspect ratio: a 32×16 icon becomes 16×8, centred.
                double factor = Math.min((double) size / source.getWidth(), (double) size / source.getHeight());
                int w = Math.max(1, (int) Math.round(source.getWidth() * factor));
                int h = Math.max(1, (int) Math.round(source.getHeight() * factor));
                g.drawImage(source, (size - w) / 2, (size - h) / 2, w, h, null);
            } finally {
                g.dispose();
            }
            return image;
        } catch (Exception e) {
            return null;
        }
    }

    /** Icons laid side by side, left to right, with a small gap, centred vertically. */
    static final class Row implements Icon {
        private static final int GAP = 2;

        private final List<Icon> icons;

        Row(List<Icon> icons) {
            this.icons = icons;
        }

        @Override public int getIconWidth() {
            int width = 0;
            for (Icon icon : icons) width += icon.getIconWidth();
            return width + GAP * Math.max(0, icons.size() - 1);
        }

        @Override public int getIconHeight() {
            int height = 0;
            for (Icon icon : icons) height = Math.max(height, icon.getIconHeight());
            return height;
        }

        @Override public void paintIcon(Component c, Graphics g, int x, int y) {
            int height = getIconHeight();
            for (Icon icon : icons) {
                icon.paintIcon(c, g, x, y + (height - icon.getIconHeight()) / 2);
                x += icon.getIconWidth() + GAP;
            }
        }
    }
}
