/*
 * A Swing component that draws a level in dBFS as a bar on a scale from -70 to 0 dB, with an
 * optional yellow threshold marker. The setters store volatile fields and request a repaint, and
 * paintComponent reads those fields to draw. The bar takes the talking colour once the level
 * reaches the threshold.
 */
package com.talravik.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JComponent;

/**
 * A compact input-level meter with a threshold marker. Levels are in dBFS (≤ 0).
 */
public final class LevelMeter extends JComponent {

    private static final double MIN_DB = -70.0;     // floor of the scale
    private static final double MAX_DB = 0.0;       // ceiling (full scale)

    private volatile double levelDb = MIN_DB;
    private volatile double thresholdDb = -45.0;
    private volatile boolean showThreshold = true;

    public LevelMeter() {
        setPreferredSize(new Dimension(240, 18));
    }

    public void setLevel(double db) { this.levelDb = db; repaint(); }

    public void setThreshold(double db) { this.thresholdDb = db; repaint(); }

    public void setShowThreshold(boolean show) { this.showThreshold = show; repaint(); }

    private int dbToX(double db, int w) {
        // Values outside the scale are clamped and then mapped linearly to pixels. With w 238, -35
        // dB gives 119, -90 dB gives 0 and +3 dB gives 238.
        double clamped = Math.max(MIN_DB, Math.min(MAX_DB, db));
        return (int) ((clamped - MIN_DB) / (MAX_DB - MIN_DB) * w);
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        Graphics2D g = (Graphics2D) graphics;
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        int w = getWidth(), h = getHeight();

        // track
        g.setColor(new Color(0x2B2B2B));
        g.fillRoundRect(0, 0, w - 1, h - 1, 6, 6);

        // live level bar — talking colour when over threshold, blue otherwise
        int level = dbToX(levelDb, w - 2);
        // The comparison is inclusive, so a level exactly at the threshold counts as over.
        boolean over = levelDb >= thresholdDb;
        g.setColor(over ? Theme.TALKING : new Color(0x5A9BD4));
        g.fillRoundRect(1, 1, Math.max(0, level), h - 3, 5, 5);

        // threshold marker
        if (showThreshold) {
            // The marker is 2 px wide from tx. With 0 dB, tx is w-2, so the marker ends at the
            // right edge.
            int tx = dbToX(thresholdDb, w - 2);
            g.setColor(new Color(0xF0C419));
            g.fillRect(tx, 1, 2, h - 3);
        }
    }
}
