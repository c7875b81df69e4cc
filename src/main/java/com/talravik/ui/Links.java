package com.talravik.ui;

import java.awt.Component;
import java.awt.Desktop;
import java.net.URI;

import javax.swing.JOptionPane;

/** Opens outside links (web addresses and the like) in the system browser. */
final class Links {
    private Links() {}

    /**
     * Opens {@code href} in the system browser; when that is not possible, tells the user why in
     * a dialog over {@code parent}.
     */
    static void open(String href, Component parent) {
        String problem;
        try {
            URI uri = new URI(href.trim());
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(uri);
                return;
            }
            problem = "No web browser can be started from here.";
        } catch (Exception e) {
            // A malformed address, or the browser failed to start.
            problem = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
        }
        JOptionPane.showMessageDialog(parent, "The link could not be opened:\n" + href
                + "\n\n" + problem, "Open link", JOptionPane.WARNING_MESSAGE);
    }
}
