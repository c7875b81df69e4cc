/*
 * Fixed colors and fonts kept as public static constants in a class that cannot be instantiated.
 */
package com.talravik.ui;

import java.awt.Color;
import java.awt.Font;

/** Shared paint values and fonts. */
public final class Theme {
    /**
     * Each color is built from a packed 0xRRGGBB int, so it is fully opaque; for example 0xf0f0f0
     * gives red, green and blue of 240 each.
     */
    public static final Color WINDOW_BG = new Color(0xf0f0f0);
    public static final Color TREE_BG = new Color(0xffffff);
    public static final Color TREE_SELECTION = new Color(0xcfe3fb);
    public static final Color TREE_TEXT = new Color(0x1e1e1e);
    public static final Color CHANNEL_TEXT = new Color(0x21486b);
    public static final Color SERVER_TEXT = new Color(0x123456);
    public static final Color TALKING = new Color(0x33b35a);
    public static final Color IDLE_CLIENT = new Color(0x6e7b87);
    public static final Color AWAY = new Color(0xc98a1b);
    public static final Color MUTED = new Color(0xc0392b);
    public static final Color TOOLBAR_BG = new Color(0xe6e9ed);
    /**
     * Has the same value as TOOLBAR_BG but is its own constant, so changing one leaves the other
     * unchanged.
     */
    public static final Color STATUS_BG = new Color(0xe6e9ed);
    public static final Color ACCENT = new Color(0x2c7be5);
    public static final Color CHAT_BG = new Color(0xfafafa);
    public static final Color CHAT_SYSTEM = new Color(0x8a8a8a);
    public static final Color CHAT_NAME = new Color(0x2c7be5);
    public static final Color CHAT_TEXT = new Color(0x202020);
    public static final Color LINK = new Color(0x1a5fb4);

    /**
     * Font.SANS_SERIF is a logical family that Java maps to an installed font, so the exact face
     * depends on the platform.
     */
    public static final Font UI_FONT = new Font(Font.SANS_SERIF, Font.PLAIN, 12);
    public static final Font UI_BOLD = new Font(Font.SANS_SERIF, Font.BOLD, 12);

    /**
     * Private so no instances can be made.
     */
    private Theme() {
    }
}
