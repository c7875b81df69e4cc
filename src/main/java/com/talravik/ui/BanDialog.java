/*
 * A modal dialog that collects a ban's reason and its length as a spinner amount times a chosen
 * unit. Callers show it and then read isConfirmed, getReason and getSeconds. Only the Ban button
 * sets confirmed before disposing, so Cancel, Escape or the window's close leave it false.
 * Choosing Permanent disables the amount, because the length no longer depends on it.
 */
package com.talravik.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

/**
 * Collects a ban's reason and duration.
 */
final class BanDialog extends JDialog {
    private static final int REASON_LIMIT = 80;

    private final JTextField reasonField = ReasonDialog.reasonField(REASON_LIMIT);
    /**
     * Starts at 30, kept within 1 to 999999 in steps of 1; with the default Minutes unit a ban
     * lasts 30 * 60 = 1800 seconds.
     */
    private final JSpinner amount = new JSpinner(new SpinnerNumberModel(30, 1, 999999, 1));
    private final JComboBox<String> unit;

    private static final String[] UNIT_NAMES = { "Seconds", "Minutes", "Hours", "Days", "Permanent" };
    /**
     * Matched to UNIT_NAMES by index; the 0 for Permanent is what isPermanent tests and what makes
     * getSeconds return 0.
     */
    private static final long[] UNIT_SECONDS = { 1, 60, 3600, 86400, 0 };

    private boolean confirmed;

    BanDialog(Frame owner, String nickname) {
        super(owner, "Ban Client", true);
        unit = new JComboBox<>(UNIT_NAMES);
        unit.setSelectedIndex(1); // minutes by default
        // Re-run on every unit change, so the spinner is enabled again when the user moves off
        // Permanent.
        unit.addActionListener(e -> amount.setEnabled(!isPermanent()));

        final JPanel form = new JPanel();
        form.setLayout(new BoxLayout(form, BoxLayout.Y_AXIS));
        form.setBorder(BorderFactory.createEmptyBorder(12, 12, 8, 12));

        form.add(ReasonDialog.label("Ban " + nickname + " from the server."));
        form.add(Box.createVerticalStrut(8));

        form.add(ReasonDialog.label("Reason:"));
        form.add(reasonField);
        form.add(Box.createVerticalStrut(8));

        form.add(ReasonDialog.label("Duration:"));
        form.add(durationRow());

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(form, BorderLayout.CENTER);
        getContentPane().add(buttons(), BorderLayout.SOUTH);

        ReasonDialog.focusWhenShown(reasonField);
        Dialogs.closeOnEscape(this);
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        pack();
        setResizable(false);
        setLocationRelativeTo(owner);
    }

    private JPanel durationRow() {
        final JPanel row = new JPanel();
        row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
        row.setAlignmentX(Component.LEFT_ALIGNMENT);
        row.add(amount);
        row.add(Box.createHorizontalStrut(4));
        row.add(unit);
        row.add(Box.createHorizontalGlue());
        ReasonDialog.fixHeight(row);
        return row;
    }

    private JPanel buttons() {
        final JPanel panel = new JPanel(new BorderLayout());
        final JPanel right = new JPanel();
        final JButton ok = new JButton("Ban");
        final JButton cancel = new JButton("Cancel");
        ok.addActionListener(e -> {
            confirmed = true;
            dispose();
        });
        cancel.addActionListener(e -> dispose());
        right.add(ok);
        right.add(cancel);
        panel.add(right, BorderLayout.EAST);
        // Pressing Enter in the reason field confirms the ban, like clicking Ban.
        getRootPane().setDefaultButton(ok);
        return panel;
    }

    private boolean isPermanent() {
        return UNIT_SECONDS[unit.getSelectedIndex()] == 0;
    }

    boolean isConfirmed() {
        return confirmed;
    }

    String getReason() {
        return reasonField.getText().trim();
    }

    /** Ban length in seconds, 0 for permanent. */
    long getSeconds() {
        // The amount is widened to long before multiplying, so even 999999 Days gives 86399913600
        // without overflow. For example, 2 Hours gives 2 * 3600 = 7200.
        return ((Number) amount.getValue()).longValue() * UNIT_SECONDS[unit.getSelectedIndex()];
    }
}
