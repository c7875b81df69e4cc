package com.talravik.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

/**
 * Icons from the active pack, with painters drawn in code as fallback.
 *
 * <p>The painted style is deliberately simple and flat.
 */
public final class Icons {

    private Icons() {
    }

    /** Edge length of the painted fallback icons in pixels. */
    private static final int SZ = 16;

    /** The icon for {@code key} from the active pack, at the default small size. */
    public static ImageIcon of(String key) { return IconTheme.icon(key); }

    /** The first icon in {@code keys} the active pack can supply at the default size. */
    public static ImageIcon ofAny(String... keys) {
        // Keys are tried in order. Returns null if none renders or if keys is empty.
        for (String key : keys) {
            var icon = IconTheme.icon(key);
            if (icon != null) return icon;
        }
        return null;
    }

    /** The icon for {@code key} from the active pack, at an explicit size. */
    public static ImageIcon of(String key, int size) {
        // There is no painter fallback here, so this returns null when the pack lacks the key.
        return IconTheme.icon(key, size);
    }

    /**
     * Resolves {@code key} against the active theme first and only falls back to
     * the hand-drawn painter when the theme has no such icon.
     */
    private static ImageIcon themed(String key, Painter fallback) {
        return themed(key, SZ, fallback);
    }

    private static ImageIcon themed(String key, int size, Painter fallback) {
        ImageIcon fromTheme = IconTheme.icon(key, size);
        // The painted fallback is drawn anew on every call; only theme icons are cached.
        return fromTheme != null ? fromTheme : make(fallback);
    }

    /** As {@link #themed}, but tries several theme keys before falling back. */
    private static ImageIcon themed(String[] keys, Painter fallback) {
        for (String key : keys) {
            // Always the default size. The first key that renders wins.
            var icon = IconTheme.icon(key, SZ);
            if (icon != null) return icon;
        }
        return make(fallback);
    }

    @FunctionalInterface
    private interface Painter {
        void paint(Graphics2D g);
    }

    private static ImageIcon make(Painter p) {
        BufferedImage img = new BufferedImage(SZ, SZ, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        // Antialiasing applies to every painter. Pure stroke control keeps lines at their given
        // coordinates instead of normalising them.
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        p.paint(g);
        g.dispose();
        return new ImageIcon(img);
    }

    // ---- tree: server ---------------------------------------------------

    public static ImageIcon server() {
        return themed("SERVER_GREEN", Icons::paintServer);
    }

    private static void paintServer(Graphics2D g) {
        g.setColor(new Color(0x2C6EA5));
        // A server "rack"
        g.fillRoundRect(2, 3, 12, 4, 2, 2);
        g.fillRoundRect(2, 9, 12, 4, 2, 2);
        g.setColor(new Color(0x9FD0F0));
        g.fillOval(4, 4, 2, 2);
        g.fillOval(4, 10, 2, 2);
    }

    // ---- tree: channel --------------------------------------------------

    public static ImageIcon channel(boolean subscribed) {
        // A subscribed channel tries "CHANNEL_GREEN_SUBSCRIBED" first, then "CHANNEL_GREEN".
        return themed(keys("CHANNEL_GREEN", subscribed), g -> paintChannel(g, new Color(0x3E7CB1), false, subscribed));
    }

    public static ImageIcon channelLocked(boolean subscribed) {
        return themed(keys("CHANNEL_PRIVATE", subscribed), g -> paintChannel(g, new Color(0x8A6D3B), true, subscribed));
    }

    public static ImageIcon channelFull(boolean subscribed) {
        return themed(keys("CHANNEL_RED", subscribed), g -> paintChannel(g, new Color(0xA53F3F), false, subscribed));
    }

    /**
     * Theme keys to try for a channel icon: for a subscribed channel the
     * subscribed variant first, then the plain key.
     */
    private static String[] keys(String base, boolean subscribed) {
        return subscribed ? new String[] { base + "_SUBSCRIBED", base } : new String[] { base };
    }

    private static void paintChannel(Graphics2D g, Color c, boolean lock, boolean subscribed) {
        // Speaker cone shared with paintSpeaker and paintSpeakerMuted. From x 5 to 9 it widens
        // from a 4-px throat (y 6–10) to a 10-px mouth (y 3–13).
        int[] xs = {5, 9, 9, 5};
        int[] ys = {6, 3, 13, 10};
        g.setColor(c);
        g.setStroke(new BasicStroke(subscribed ? 1.6f : 1.2f));
        if (subscribed) {
            g.fillRect(2, 6, 3, 4);
            g.fillPolygon(xs, ys, 4);
            g.setStroke(new BasicStroke(1.4f));
            // Sound wave drawn as an arc from -60° to +60° on the right side of the cone.
            g.drawArc(9, 5, 4, 6, -60, 120);
        } else {
            // Speaker-like marker for a channel
            g.drawRect(2, 6, 3, 4);
            g.drawPolygon(xs, ys, 4);
        }
        // Padlock drawn after the speaker, so it sits on top in the lower-right corner.
        if (lock) {
            g.setColor(new Color(0xB8860B));
            g.fillRoundRect(10, 9, 5, 5, 1, 1);
            g.setColor(Color.WHITE);
            g.fillRect(12, 10, 1, 2);
        }
    }

    // ---- tree: client ---------------------------------------------------

    public static ImageIcon clientIdle() {
        return themed("PLAYER_OFF", g -> paintPerson(g, Theme.IDLE_CLIENT));
    }

    public static ImageIcon clientTalking() {
        return themed("PLAYER_ON", g -> paintPerson(g, Theme.TALKING));
    }

    public static ImageIcon clientAway() {
        return themed("AWAY", g -> paintPerson(g, Theme.AWAY));
    }

    /** A channel commander idle. */
    public static ImageIcon clientCommander() {
        return themed("PLAYER_COMMANDER_OFF", g -> paintPerson(g, Theme.IDLE_CLIENT));
    }

    /** A channel commander talking. */
    public static ImageIcon clientCommanderTalking() {
        return themed("PLAYER_COMMANDER_ON", g -> paintPerson(g, Theme.TALKING));
    }

    /** A server query client. */
    public static ImageIcon clientQuery() {
        return themed("SERVER_QUERY", g -> paintPerson(g, Theme.IDLE_CLIENT));
    }

    public static ImageIcon micMuted() {
        return themed("INPUT_MUTED", Icons::paintMicMuted);
    }

    public static ImageIcon speakerMuted() {
        return themed("OUTPUT_MUTED", Icons::paintSpeakerMuted);
    }

    private static void paintPerson(Graphics2D g, Color c) {
        g.setColor(c);
        // filled head + shoulders silhouette
        g.fillOval(5, 2, 6, 6);
        g.fillRoundRect(3, 9, 10, 6, 4, 4);
    }

    private static void paintMicMuted(Graphics2D g) {
        g.setColor(Theme.MUTED);
        g.fillRoundRect(6, 2, 4, 7, 2, 2);
        g.setStroke(new BasicStroke(1.4f));
        g.drawArc(4, 6, 8, 6, 200, 140);
        g.drawLine(8, 12, 8, 14);
        g.setStroke(new BasicStroke(2));
        // Strike-through from corner to corner, drawn last so it covers the mic.
        g.drawLine(2, 2, 14, 14);
    }

    private static void paintSpeakerMuted(Graphics2D g) {
        g.setColor(Theme.MUTED);
        g.fillRect(2, 6, 3, 4);
        int[] xs = {5, 9, 9, 5};
        int[] ys = {6, 3, 13, 10};
        g.fillPolygon(xs, ys, 4);
        g.setStroke(new BasicStroke(2));
        g.drawLine(2, 2, 14, 14);
    }

    // ---- toolbar --------------------------------------------------------

    public static ImageIcon connect() {
        // Pack icon at 24 px, while the painter fallback is still 16 px.
        return themed("CONNECT", IconTheme.TOOLBAR_SIZE, Icons::paintConnect);
    }

    public static ImageIcon disconnect() {
        return themed("DISCONNECT", IconTheme.TOOLBAR_SIZE, Icons::paintDisconnect);
    }

    public static ImageIcon mic() {
        return themed("CAPTURE", IconTheme.TOOLBAR_SIZE, Icons::paintMic);
    }

    public static ImageIcon speaker() {
        return themed("PLAYBACK", IconTheme.TOOLBAR_SIZE, Icons::paintSpeaker);
    }

    /**
     * Same key as micMuted, but cached separately because the size differs.
     */
    public static ImageIcon micMutedLarge() {
        return themed("INPUT_MUTED", IconTheme.TOOLBAR_SIZE, Icons::paintMicMuted);
    }

    public static ImageIcon speakerMutedLarge() {
        return themed("OUTPUT_MUTED", IconTheme.TOOLBAR_SIZE, Icons::paintSpeakerMuted);
    }

    /** State icon for an active microphone. */
    public static ImageIcon micActive() {
        return themed("ACTIVATE_MICROPHONE", IconTheme.TOOLBAR_SIZE, Icons::paintMicActive);
    }

    /** Small form of the active-microphone icon. */
    public static ImageIcon micActiveSmall() {
        // Default size, so the painter and the pack icon are both 16 px.
        return themed("ACTIVATE_MICROPHONE", Icons::paintMicActive);
    }

    public static ImageIcon away() {
        return themed("AWAY", IconTheme.TOOLBAR_SIZE, g -> paintPerson(g, Theme.AWAY));
    }

    public static ImageIcon settings() {
        return themed("SETTINGS", IconTheme.TOOLBAR_SIZE, Icons::paintSettings);
    }

    /** The application/window icon: a simple rounded badge, painted at 16 px. */
    public static ImageIcon app() { return make(Icons::paintApp); }

    /** A plug with its cord. */
    private static void paintConnect(Graphics2D g) {
        g.setColor(new Color(0x2E8B57));
        g.setStroke(new BasicStroke(2.0f));
        g.drawLine(3, 8, 8, 8);
        g.fillRoundRect(8, 5, 5, 6, 2, 2);
        g.drawLine(10, 3, 10, 5);
        g.drawLine(12, 3, 12, 5);
    }

    /** A plug with its cord, struck through. */
    private static void paintDisconnect(Graphics2D g) {
        g.setColor(Theme.MUTED);
        g.setStroke(new BasicStroke(2.0f));
        g.drawLine(3, 8, 8, 8);
        g.fillRoundRect(8, 5, 5, 6, 2, 2);
        // The diagonal from (2, 3) to (6, 13) strikes through the cord.
        g.drawLine(2, 3, 6, 13);
    }

    private static void paintMic(Graphics2D g) {
        g.setColor(new Color(0x37474F));
        g.fillRoundRect(6, 2, 4, 7, 2, 2);
        g.setStroke(new BasicStroke(1.4f));
        g.drawArc(4, 6, 8, 6, 200, 140);
        g.drawLine(8, 12, 8, 14);
        g.drawLine(6, 14, 10, 14);
    }

    private static void paintSpeaker(Graphics2D g) {
        g.setColor(new Color(0x37474F));
        g.fillRect(2, 6, 3, 4);
        int[] xs = {5, 9, 9, 5};
        int[] ys = {6, 3, 13, 10};
        g.fillPolygon(xs, ys, 4);
        g.setStroke(new BasicStroke(1.4f));
        g.drawArc(9, 5, 4, 6, -60, 120);
    }

    private static void paintMicActive(Graphics2D g) {
        // A white microphone on a solid talking-green disc.
        g.setColor(Theme.TALKING);
        // The disc fills the 16-px square except for a 1-px margin.
        g.fillOval(1, 1, 14, 14);
        g.setColor(Color.WHITE);
        g.fillRoundRect(6, 3, 4, 6, 2, 2);
        g.setStroke(new BasicStroke(1.4f));
        g.drawArc(4, 6, 8, 6, 200, 140);
        g.drawLine(8, 11, 8, 13);
    }

    /** A gear for the "Settings" toolbar button. */
    private static void paintSettings(Graphics2D g) {
        g.setColor(new Color(0x37474F));
        g.setStroke(new BasicStroke(2.0f));
        g.drawOval(5, 5, 6, 6);
        // Eight spokes every 45°, from radius 5 to 7 around (8, 8). The int casts truncate, so at
        // 45° x1 = (int)(8 + 3.54) = 11.
        for (int a = 0; a < 360; a += 45) {
            double r = Math.toRadians(a);
            int x1 = (int) (8 + Math.cos(r) * 5), y1 = (int) (8 + Math.sin(r) * 5);
            int x2 = (int) (8 + Math.cos(r) * 7), y2 = (int) (8 + Math.sin(r) * 7);
            g.drawLine(x1, y1, x2, y2);
        }
    }

    /** A rounded badge with a white signal mark on the accent colour. */
    private static void paintApp(Graphics2D g) {
        g.setColor(Theme.ACCENT);
        g.fillRoundRect(1, 1, 14, 14, 4, 4);
        g.setColor(Color.WHITE);
        g.setStroke(new BasicStroke(1.6f));
        // Two arcs share the centre (8, 9), with radius 4 and 6. Both span 30° to 150° as signal
        // waves over the dot.
        g.drawArc(4, 5, 8, 8, 30, 120);
        g.drawArc(2, 3, 12, 12, 30, 120);
        g.fillOval(7, 9, 2, 2);
    }
}
