/*
 * Modal form that gathers what an outgoing connection needs, prefilled from the saved settings.
 * The Connect button, also triggered by Enter, sets the confirmed flag and disposes the dialog;
 * Cancel, Escape and the window's close button dispose it without setting the flag. Because the
 * dialog is modal, a caller's setVisible returns only after that. The caller then checks
 * isConfirmed and reads the getters, which parse and default the field text at call time.
 */
package com.talravik.ui;

import com.talravik.config.IdentityStore;
import com.talravik.config.Settings;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/** Dialog collecting address, port, nickname, password and identity for an outgoing connection. */
public final class ConnectDialog extends JDialog {
    private final JTextField addressField;
    private final JTextField portField;
    private final JTextField nickField;
    private final JPasswordField passwordField;
    private final IdentityChooser identityChooser;

    private boolean confirmed;

    public ConnectDialog(Frame owner, Settings settings, IdentityStore identities) {
        super(owner, "Connect to Server", true);

        // The saved address may carry a port after its last colon: "host:9988" yields the address
        // "host" and port 9988. If the text after the colon is not a number, or the colon is the
        // first character, the whole string stays as the address and the port stays 9987.
        String addr = settings.lastAddress;
        int port = 9987;
        int colon = addr.lastIndexOf(':');
        if (colon > 0) {
            try {
                port = Integer.parseInt(addr.substring(colon + 1));
                addr = addr.substring(0, colon);
            } catch (NumberFormatException ignored) {
            }
        }
        addressField = new JTextField(addr, 18);
        portField = new JTextField(Integer.toString(port), 6);
        nickField = new JTextField(settings.nickname, 18);
        passwordField = new JPasswordField(settings.serverPassword, 18);
        identityChooser = new IdentityChooser(identities, false, settings.defaultIdentityId);

        JPanel form = new JPanel(new GridBagLayout());
        form.setBorder(BorderFactory.createEmptyBorder(12, 12, 8, 12));
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(4, 4, 4, 4);
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.HORIZONTAL;

        int row = 0;
        add(form, c, row++, "Server address:", addressField);
        add(form, c, row++, "Port:", portField);
        add(form, c, row++, "Nickname:", nickField);
        add(form, c, row++, "Password (optional):", passwordField);
        add(form, c, row++, "Identity:", identityChooser);

        JPanel buttons = new JPanel(new BorderLayout());
        JPanel right = new JPanel();
        JButton connect = new JButton("Connect");
        JButton cancel = new JButton("Cancel");
        connect.addActionListener(e -> {
            // The flag is set before dispose, so it is already true when the modal setVisible call
            // returns to the caller.
            confirmed = true;
            dispose();
        });
        cancel.addActionListener(e -> dispose());
        right.add(connect);
        right.add(cancel);
        buttons.add(right, BorderLayout.EAST);
        // Enter pressed in any field triggers Connect.
        getRootPane().setDefaultButton(connect);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(form, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        Dialogs.closeOnEscape(this);

        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        pack();
        // Keeps the packed height but stops the dialog from being narrowed below 340 pixels.
        setMinimumSize(new Dimension(340, getHeight()));
        setLocationRelativeTo(owner);
    }

    private void add(JPanel form, GridBagConstraints c, int row, String label, Component field) {
        c.gridx = 0;
        c.gridy = row;
        c.weightx = 0;
        form.add(new JLabel(label), c);
        c.gridx = 1;
        c.weightx = 1;
        form.add(field, c);
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    public String getAddress() {
        return addressField.getText().trim();
    }

    /**
     * Blank or non-numeric text falls back to 9987, the same default the constructor uses.
     */
    public int getPort() {
        try {
            return Integer.parseInt(portField.getText().trim());
        } catch (NumberFormatException ex) {
            return 9987;
        }
    }

    public String getNickname() {
        String n = nickField.getText().trim();
        // Input that is blank after trimming becomes the fixed default nickname.
        return n.isEmpty() ? "TS3J User" : n;
    }

    public String getPassword() {
        // The field returns a char array, copied here into a String that is empty when nothing was
        // typed.
        return new String(passwordField.getPassword());
    }

    /** The identity to connect with. */
    public String getIdentityId() {
        return identityChooser.getSelectedIdentityId();
    }
}
