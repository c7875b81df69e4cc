/*
 * Shows the bookmark collection in a single-selection list and binds a form to whichever bookmark
 * is selected. The form is written back into that same bookmark object by commit before selection
 * moves, before add or connect, and on every close path. The field editing links list and form:
 * showBookmark sets it, commit writes through it, and removeSelected clears it. After each
 * structural change, reload rebuilds the list model from the Bookmarks store and persist saves the
 * store and runs onChanged.
 */
package com.talravik.ui;

import com.talravik.config.Bookmark;
import com.talravik.config.Bookmarks;
import com.talravik.config.IdentityStore;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

/**
 * The bookmark manager: a list of bookmarks on the left and an editor for the
 * selected bookmark on the right. Edits are committed back to the bookmark when selection
 * changes or when the dialog closes. Connecting fires the supplied callback.
 */
public final class BookmarksDialog extends JDialog {

    private final Bookmarks bookmarks;
    private final Consumer<Bookmark> onConnect;
    private final Runnable onChanged;

    private final DefaultListModel<Bookmark> listModel = new DefaultListModel<>();
    private final JList<Bookmark> list = new JList<>(listModel);

    private final JTextField label = new JTextField();
    private final JTextField address = new JTextField();
    private final JTextField port = new JTextField();
    private final JTextField nick = new JTextField();
    private final JPasswordField password = new JPasswordField();
    private final JTextField channel = new JTextField();
    private final JPasswordField channelPassword = new JPasswordField();
    private final JCheckBox connectOnStartup = new JCheckBox("Connect on startup");
    private final IdentityChooser identity;
    private final JPanel details;

    /**
     * The bookmark the form is bound to, or null when nothing is selected. commit writes into this
     * object in place, so the list shows the edits once it repaints.
     */
    private Bookmark editing;

    public BookmarksDialog(Frame owner, Bookmarks bookmarks, IdentityStore identities,
                           Consumer<Bookmark> onConnect, Runnable onChanged) {
        super(owner, "Manage Bookmarks", true);
        this.bookmarks = bookmarks;
        this.onConnect = onConnect;
        this.onChanged = onChanged;
        this.identity = new IdentityChooser(identities, true, "");

        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setVisibleRowCount(12);
        // Skipping adjusting events makes commit and showBookmark run once per settled selection,
        // not on every intermediate event while the mouse drags.
        list.addListSelectionListener(e -> { if (!e.getValueIsAdjusting()) onSelectionChanged(); });

        details = buildDetails();

        JScrollPane listScroll = new JScrollPane(list);
        listScroll.setPreferredSize(new Dimension(180, 320));

        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, listScroll, details);
        split.setBorder(BorderFactory.createEmptyBorder(8, 8, 4, 8));
        split.setResizeWeight(0.3);
        split.setContinuousLayout(true);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(split, BorderLayout.CENTER);
        getContentPane().add(buildButtons(), BorderLayout.SOUTH);

        // Selecting index 0 fires the selection listener, which commits (a no-op while editing is
        // null) and shows the first bookmark. An empty list fires no selection event, so
        // showBookmark(null) is called directly to blank and disable the form.
        reload();
        if (!listModel.isEmpty()) {
            list.setSelectedIndex(0);
        } else {
            showBookmark(null);
        }

        // Escape and the Close button both go through closeDialog. The windowClosing listener
        // covers the title-bar close, which DISPOSE_ON_CLOSE then disposes, so every close path
        // commits and saves.
        Dialogs.closeOnEscape(this, this::closeDialog);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override public void windowClosing(WindowEvent e) { commit(); persist(); }
        });
        setSize(new Dimension(640, 400));
        setLocationRelativeTo(owner);
    }

    private JPanel buildDetails() {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(0, 8, 0, 0));

        channel.setToolTipText("Channel path, e.g. \"Lobby/Games\", or a channel id. Leave empty "
                + "for the server's default channel.");
        connectOnStartup.setToolTipText("Connect to this server automatically when the client "
                + "starts. Several bookmarks may be flagged; each opens its own tab.");

        // Each addRow puts the caption in column 0 and the field in column 1. The filler takes the
        // row after the last one (row 9) with weighty 1, so it absorbs spare height and keeps the
        // rows packed at the top.
        int row = 0;
        addRow(panel, row++, "Label:", label);
        addRow(panel, row++, "Address:", address);
        addRow(panel, row++, "Port:", port);
        addRow(panel, row++, "Nickname:", nick);
        addRow(panel, row++, "Password:", password);
        addRow(panel, row++, "Default channel:", channel);
        addRow(panel, row++, "Channel password:", channelPassword);
        addRow(panel, row++, "Identity:", identity);
        addRow(panel, row++, "", connectOnStartup);

        GridBagConstraints filler = new GridBagConstraints();
        filler.gridx = 0;
        filler.gridy = row;
        filler.weighty = 1;
        filler.fill = GridBagConstraints.VERTICAL;
        panel.add(Box.createVerticalGlue(), filler);
        return panel;
    }

    /**
     * One constraints object is reused for both cells, which works because GridBagLayout copies
     * the constraints on add. Only the field column gets weightx and horizontal fill, so extra
     * width goes to the fields.
     */
    private void addRow(JPanel panel, int row, String text, Component field) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridy = row;
        c.insets = new Insets(2, 0, 2, 4);
        c.anchor = GridBagConstraints.WEST;
        c.gridx = 0;
        panel.add(new JLabel(text), c);
        c.gridx = 1;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        panel.add(field, c);
    }

    private JPanel buildButtons() {
        JPanel buttons = new JPanel();
        buttons.setLayout(new BoxLayout(buttons, BoxLayout.X_AXIS));
        buttons.setBorder(BorderFactory.createEmptyBorder(0, 8, 8, 8));

        addButton(buttons, "Add", this::addBookmark);
        addButton(buttons, "Remove", this::removeSelected);
        buttons.add(Box.createHorizontalGlue());
        addButton(buttons, "Connect", this::connectSelected);
        addButton(buttons, "Close", this::closeDialog);
        return buttons;
    }

    /**
     * Every button is followed by a 4-pixel strut, including the last one, Close.
     */
    private void addButton(JPanel panel, String text, Runnable action) {
        JButton b = new JButton(text);
        b.addActionListener(e -> action.run());
        panel.add(b);
        panel.add(Box.createHorizontalStrut(4));
    }

    /**
     * The order matters: commit still writes to the previously selected bookmark. Showing the new
     * bookmark first would overwrite the form and lose the pending edits.
     */
    private void onSelectionChanged() {
        commit();
        showBookmark(list.getSelectedValue());
    }

    // --- model <-> form -----------------------------------------------------

    private void showBookmark(Bookmark b) {
        this.editing = b;
        // The form is disabled recursively, so captions, fields and any nested parts of the
        // identity chooser go grey together when nothing is selected.
        setEnabledRecursively(details, b != null);
        label.setText(b == null ? "" : nullToEmpty(b.label));
        address.setText(b == null ? "" : nullToEmpty(b.address));
        port.setText(b == null ? "" : Integer.toString(b.port));
        nick.setText(b == null ? "" : nullToEmpty(b.nickname));
        password.setText(b == null ? "" : nullToEmpty(b.password));
        channel.setText(b == null ? "" : nullToEmpty(b.channel));
        channelPassword.setText(b == null ? "" : nullToEmpty(b.channelPassword));
        connectOnStartup.setSelected(b != null && b.connectOnStartup);
        identity.setSelectedIdentityId(b == null ? "" : nullToEmpty(b.identityId));
    }

    /** Copies the form into the bookmark currently being edited. */
    private void commit() {
        // Text fields are trimmed, but both passwords are copied verbatim. Port text that does not
        // parse becomes 9987, so "" or "abc" gives 9987 while " 1234 " gives 1234.
        if (editing == null) return;
        editing.label = label.getText().trim();
        editing.address = address.getText().trim();
        try {
            editing.port = Integer.parseInt(port.getText().trim());
        } catch (NumberFormatException ignored) {
            editing.port = 9987;
        }
        editing.nickname = nick.getText().trim();
        editing.password = new String(password.getPassword());
        editing.channel = channel.getText().trim();
        editing.channelPassword = new String(channelPassword.getPassword());
        editing.identityId = identity.getSelectedIdentityId();
        editing.connectOnStartup = connectOnStartup.isSelected();
        // A repaint makes the list cell redraw with the edited bookmark.
        list.repaint();
    }

    // --- actions ------------------------------------------------------------

    private void addBookmark() {
        // Pending edits are committed before selection moves away. New bookmarks default to port
        // 9987 and take their nickname from the user.name system property, falling back to the
        // fixed name. setSelectedValue fires the listener, which re-commits the old bookmark
        // harmlessly and then shows the new one.
        commit();
        Bookmark b = new Bookmark("New bookmark", "", 9987,
                System.getProperty("user.name", "TS3J User"), "");
        bookmarks.add(b);
        reload();
        list.setSelectedValue(b, true);
        persist();
        label.requestFocusInWindow();
    }

    private void removeSelected() {
        // The list index is used directly as the store index; this lines up because reload fills
        // the model from bookmarks.all() in order.
        int idx = list.getSelectedIndex();
        if (idx < 0) return;
        // Clearing editing first means the deselection fired by reload commits nothing, so no form
        // contents are written into the bookmark being removed.
        editing = null;
        bookmarks.remove(idx);
        reload();
        if (!listModel.isEmpty()) {
            // Selection stays at the same position or moves to the new last entry. Removing index
            // 2 of 3 leaves two entries, so index 1 is selected.
            list.setSelectedIndex(Math.min(idx, listModel.size() - 1));
        } else {
            showBookmark(null);
        }
        persist();
    }

    private void connectSelected() {
        // The form is committed first so the address check and the callback see the current
        // values. A blank address shows a message and leaves the dialog open without saving.
        commit();
        Bookmark b = list.getSelectedValue();
        if (b == null) return;
        if (b.address == null || b.address.isBlank()) {
            JOptionPane.showMessageDialog(this, "Address is required.");
            return;
        }
        persist();
        onConnect.accept(b);
        dispose();
    }

    private void closeDialog() {
        commit();
        persist();
        dispose();
    }

    private void reload() {
        // Clearing the model drops the selection, which fires the selection listener before the
        // list is refilled.
        listModel.clear();
        for (Bookmark b : bookmarks.all()) listModel.addElement(b);
    }

    private void persist() {
        bookmarks.save();
        // onChanged is optional; a null callback is skipped after saving.
        if (onChanged != null) onChanged.run();
    }

    // --- helpers ------------------------------------------------------------

    private static void setEnabledRecursively(Container container, boolean enabled) {
        // The recursion enables or disables each nested component, not only the direct children of
        // the container.
        for (Component c : container.getComponents()) {
            c.setEnabled(enabled);
            if (c instanceof Container child) setEnabledRecursively(child, enabled);
        }
    }

    private static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }
}
