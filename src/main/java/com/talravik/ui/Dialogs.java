package com.talravik.ui;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;

/** Shared behavior for the dialogs. */
final class Dialogs {
    private Dialogs() {}

    /** Close the dialog when Escape is pressed anywhere inside it. */
    static void closeOnEscape(JDialog dialog) {
        closeOnEscape(dialog, dialog::dispose);
    }

    /** As {@link #closeOnEscape(JDialog)}, but runs the given action instead of disposing. */
    static void closeOnEscape(JDialog dialog, Runnable close) {
        JRootPane root = dialog.getRootPane();
        root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ts3-close");
        root.getActionMap().put("ts3-close", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                close.run();
            }
        });
    }
}
