package com.talravik;

import com.talravik.config.Settings;
import com.talravik.ui.IconTheme;
import com.talravik.ui.MainFrame;

import javax.swing.SwingUtilities;

/** Starts the client: loads the settings, applies the icon pack and shows the main window. */
public final class Main {

    private Main() {
    }

    public static void main(String[] args) {
        Settings settings = Settings.load();
        IconTheme.get().reload(settings);
        SwingUtilities.invokeLater(() -> new MainFrame(settings).setVisible(true));
    }
}
