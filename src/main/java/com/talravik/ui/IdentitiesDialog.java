/*
 * A modal dialog that lists the identities in an IdentityStore, shows the selected one's name,
 * unique ID and security level in read-only fields, and runs store operations from a column of
 * buttons. Each operation reads the list selection and calls the store; changes to the default
 * identity also set and save Settings. Operations that change the store or the default then call
 * reload, which rebuilds the list model, restores or resets the selection and fires the onChanged
 * callback. Generation and level improvement go through runWithProgress, which does the work on a
 * background thread behind a modal progress dialog and hands the result back to the event dispatch
 * thread.
 */
package com.talravik.ui;

import com.talravik.config.Bookmarks;
import com.talravik.config.IdentityEntry;
import com.talravik.config.IdentityStore;
import com.talravik.config.Settings;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Manages the identity store: new with a chosen security level, import / export to {@code .ini},
 * rename, set as default, remove, and "improve security level".
 */
public final class IdentitiesDialog extends JDialog {

    private final IdentityStore identities;
    private final Settings settings;
    private final Bookmarks bookmarks;
    /**
     * May be null. When present it runs at the end of every reload, including the first reload
     * made by the constructor, so the owner sees a change notice once while the dialog is still
     * being built.
     */
    private final Runnable onChanged;

    /**
     * Holds the IdentityEntry objects themselves, not display strings, so reload can find the
     * previous selection again with contains and the renderer builds the label on each paint.
     */
    private final DefaultListModel<IdentityEntry> listModel = new DefaultListModel<>();
    private final JList<IdentityEntry> list = new JList<>(listModel);
    private final JTextField nameField = new JTextField();
    private final JTextField uidField = new JTextField();
    private final JTextField levelField = new JTextField();

    /** A long operation (generation, level improvement) run off the EDT. */
    private interface IdentityTask {
        /**
         * Runs on the worker thread. Implementations may pass text to the status consumer at any
         * time; it is forwarded to the event dispatch thread. The returned entry, if not null, is
         * selected after the list reloads.
         */
        IdentityEntry run(AtomicBoolean cancelled, Consumer<String> status) throws Exception;
    }

    public IdentitiesDialog(Frame owner, IdentityStore identities, Settings settings,
                            Bookmarks bookmarks, Runnable onChanged) {
        super(owner, "Identities", true);
        this.identities = identities;
        this.settings = settings;
        this.bookmarks = bookmarks;
        this.onChanged = onChanged;

        list.setCellRenderer(new DefaultListCellRenderer() {
            @Override public Component getListCellRendererComponent(JList<?> l, Object v, int i, boolean s, boolean f) {
                // Each identity is turned into its label, its name plus a default marker where it
                // applies, before the stock renderer draws it; any other value falls back to its
                // string form.
                String t = v instanceof IdentityEntry e ? label(e) : String.valueOf(v);
                return super.getListCellRendererComponent(l, t, i, s, f);
            }
        });
        // Also fires when reload clears the model. The selection is then null and showDetails
        // blanks all three fields until a row is selected again.
        list.addListSelectionListener(e -> showDetails(list.getSelectedValue()));
        list.setVisibleRowCount(10);

        JScrollPane scroll = new JScrollPane(list);
        scroll.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        scroll.setPreferredSize(new Dimension(220, 260));

        JPanel buttons = new JPanel();
        buttons.setLayout(new BoxLayout(buttons, BoxLayout.Y_AXIS));
        buttons.setBorder(BorderFactory.createEmptyBorder(8, 0, 8, 8));
        addButton(buttons, "New…", this::newIdentity);
        addButton(buttons, "Import…", this::importIdentity);
        addButton(buttons, "Export…", this::exportSelected);
        addButton(buttons, "Rename…", this::renameSelected);
        addButton(buttons, "Set as default", this::setSelectedDefault);
        addButton(buttons, "Improve security…", this::improveSelected);
        addButton(buttons, "Remove", this::removeSelected);
        // The glue takes the spare height, so Close sits at the bottom of the column, apart from
        // the operation buttons.
        buttons.add(Box.createVerticalGlue());
        addButton(buttons, "Close", this::dispose);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(scroll, BorderLayout.WEST);
        getContentPane().add(buildDetails(), BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.EAST);

        // Fills the list and selects the first row when there is one. It also runs onChanged
        // during construction.
        reload();
        if (!listModel.isEmpty()) list.setSelectedIndex(0);

        Dialogs.closeOnEscape(this);  setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        pack();
        // Set after pack, so the packed size is kept unless it is smaller than 640 by 320, in
        // which case the window grows to that minimum.
        setMinimumSize(new Dimension(640, 320));
        setLocationRelativeTo(owner);
    }

    private JPanel buildDetails() {
        JPanel form = new JPanel(new GridBagLayout());
        form.setBorder(BorderFactory.createEmptyBorder(12, 4, 12, 8));
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(4, 4, 4, 4);
        c.anchor = GridBagConstraints.NORTHWEST;
        c.fill = GridBagConstraints.HORIZONTAL;

        nameField.setEditable(false);
        uidField.setEditable(false);
        levelField.setEditable(false);

        int y = 0;
        addRow(form, c, y++, "Name:", nameField);
        addRow(form, c, y++, "Unique ID:", uidField);
        addRow(form, c, y++, "Security level:", levelField);

        // A last row of glue spanning both columns, with weighty 1, takes all spare height so the
        // three rows stay at the top of the panel.
        c.gridx = 0; c.gridy = y; c.gridwidth = 2; c.weighty = 1; c.fill = GridBagConstraints.BOTH;
        form.add(Box.createGlue(), c);
        return form;
    }

    /**
     * Reuses one GridBagConstraints object for every row. GridBagLayout copies the constraints
     * when each component is added, so changing them afterwards does not move rows already placed.
     * Label cells get weightx 0 and field cells weightx 1, so only the fields widen when the
     * dialog is resized.
     */
    private void addRow(JPanel form, GridBagConstraints c, int y, String label, Component field) {
        c.gridx = 0; c.gridy = y; c.weightx = 0;
        form.add(new JLabel(label), c);
        c.gridx = 1; c.weightx = 1;
        form.add(field, c);
    }

    private void addButton(JPanel panel, String text, Runnable action) {
        JButton b = new JButton(text);
        b.setAlignmentX(Component.LEFT_ALIGNMENT);
        // An unbounded maximum width lets BoxLayout stretch each button to the width of the column
        // while keeping its preferred height.
        b.setMaximumSize(new Dimension(Integer.MAX_VALUE, b.getPreferredSize().height));
        b.addActionListener(e -> action.run());
        panel.add(b);
        panel.add(Box.createVerticalStrut(4));
    }

    private String label(IdentityEntry e) {
        // The id is compared against the stored default id, so a null default marks no entry. For
        // example, with default id "abc", the entry named "Work" whose id is "abc" shows as "Work
        // (default)".
        return e.getId().equals(settings.defaultIdentityId) ? e.getName() + "  (default)" : e.getName();
    }

    private void reload() {
        // Read before clear, because clearing the model drops the selection.
        IdentityEntry selected = list.getSelectedValue();
        listModel.clear();
        for (IdentityEntry e : identities.all()) listModel.addElement(e);
        // If the old entry is still in the store it is selected again; otherwise the first row is
        // selected; with an empty store the fields are blanked by hand.
        if (selected != null && listModel.contains(selected)) {
            list.setSelectedValue(selected, true);
        } else if (!listModel.isEmpty()) {
            list.setSelectedIndex(0);
        } else {
            showDetails(null);
        }
        if (onChanged != null) onChanged.run();
    }

    private void showDetails(IdentityEntry e) {
        nameField.setText(e == null ? "" : e.getName());
        uidField.setText(e == null ? "" : e.getUniqueId());
        levelField.setText(e == null ? "" : Integer.toString(e.getSecurityLevel()));
    }

    // ---- operations --------------------------------------------------------

    private void newIdentity() {
        String name = JOptionPane.showInputDialog(this, "Name for the new identity:", "New identity");
        // Cancelling the prompt returns null. A blank name also stops here, and only the trimmed
        // name is stored.
        if (name == null || name.trim().isEmpty()) return;
        int level = askLevel("Security level to generate:", IdentityStore.DEFAULT_SECURITY_LEVEL);
        // askLevel returns -1 both for Cancel and for invalid input, so either one aborts the
        // operation.
        if (level < 0) return;
        runWithProgress("Generating identity…", (cancel, status) -> {
            IdentityEntry created = identities.generate(name.trim(), level);
            // Runs inside the background task. The new identity becomes the default when no
            // default is set or when the stored id no longer resolves to an identity.
            if (settings.defaultIdentityId == null || identities.byId(settings.defaultIdentityId) == null) {
                settings.defaultIdentityId = created.getId();
                settings.save();
            }
            return created;
        }, /*cancellable=*/false);
    }

    private void importIdentity() {
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle("Import identity");
        chooser.setFileFilter(new FileNameExtensionFilter("TeamSpeak identity (*.ini)", "ini"));
        if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;
        File file = chooser.getSelectedFile();
        try {
            // Runs on the event dispatch thread with no progress dialog; any exception is shown by
            // error.
            IdentityEntry imported = identities.importFile(file, null);
            // If the stored default does not resolve to an identity, the imported one becomes the
            // default and the settings are saved.
            if (identities.byId(settings.defaultIdentityId) == null) {
                settings.defaultIdentityId = imported.getId();
                settings.save();
            }
            reload();
            // Selects the imported entry after the rebuild, replacing the selection that reload
            // kept or reset.
            list.setSelectedValue(imported, true);
        } catch (Exception e) {
            error("Could not import identity", e);
        }
    }

    private void exportSelected() {
        IdentityEntry e = list.getSelectedValue();
        if (e == null) return;
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle("Export identity");
        chooser.setFileFilter(new FileNameExtensionFilter("TeamSpeak identity (*.ini)", "ini"));
        // Suggests a file name built from the identity name, with each run of characters other
        // than letters, digits, underscore, dot and hyphen replaced by a single underscore: "My Id
        // #2" becomes "My_Id_2.ini".
        chooser.setSelectedFile(new File(e.getName().replaceAll("[^\\w.-]+", "_") + ".ini"));
        if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return;
        File target = chooser.getSelectedFile();
        // JFileChooser's save dialog does not ask before overwriting, so an existing file needs an
        // explicit Yes.
        if (target.exists() && JOptionPane.showConfirmDialog(this, target.getName() + " already exists. Overwrite?",
                "Export identity", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
            return;
        }
        try {
            identities.exportTo(e, target);
            JOptionPane.showMessageDialog(this, "Identity exported to\n" + target.getAbsolutePath(),
                    "Export identity", JOptionPane.INFORMATION_MESSAGE);
        } catch (Exception ex) {
            error("Could not export identity", ex);
        }
    }

    private void renameSelected() {
        IdentityEntry e = list.getSelectedValue();
        if (e == null) return;
        String name = JOptionPane.showInputDialog(this, "Identity name:", e.getName());
        if (name == null || name.trim().isEmpty()) return;
        try {
            // reload afterwards, so the list label and the details show the new name.
            identities.rename(e, name.trim());
            reload();
        } catch (Exception ex) {
            error("Could not rename identity", ex);
        }
    }

    private void setSelectedDefault() {
        IdentityEntry e = list.getSelectedValue();
        if (e == null) return;
        // Saved straight away. The reload redraws every label, so the default marker moves to this
        // entry.
        settings.defaultIdentityId = e.getId();
        settings.save();
        reload();
    }

    private void removeSelected() {
        IdentityEntry e = list.getSelectedValue();
        if (e == null) return;
        int answer = JOptionPane.showConfirmDialog(this,
                "Delete identity \"" + e.getName() + "\"?\n\n"
                + "Server groups and permissions tied to it will be lost.\n"
                + "Export it first if you may need it again.",
                "Remove identity", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
        // Any answer other than Yes, including closing the confirmation, leaves the identity in
        // place.
        if (answer != JOptionPane.YES_OPTION) return;
        identities.remove(e, settings, bookmarks);
        reload();
    }

    private void improveSelected() {
        IdentityEntry e = list.getSelectedValue();
        if (e == null) return;
        // Suggests one level above the current one, but never less than the store's default level.
        // For example, a current level of 30 with a lower default gives 31.
        int target = askLevel("Target security level (current: " + e.getSecurityLevel() + "):",
                Math.max(e.getSecurityLevel() + 1, IdentityStore.DEFAULT_SECURITY_LEVEL));
        if (target < 0) return;
        // A target at or below the current level needs no work, so it is rejected before any
        // thread starts.
        if (target <= e.getSecurityLevel()) {
            JOptionPane.showMessageDialog(this, "The identity already reaches that level.");
            return;
        }
        runWithProgress("Improving security level…", (cancel, status) -> {
            // The callback reports the best level found so far and asks whether to continue. Once
            // Stop sets the flag it returns false, so the search ends early.
            identities.improveSecurity(e, target, (best, offset) -> {
                status.accept("Improving security level… reached " + best + " of " + target);
                return !cancel.get();           // stop early when the user clicks Stop
            });
            // Returns the entry that was passed in, so it is selected again after the reload.
            return e;
        }, /*cancellable=*/true);
    }

    /**
     * Returns the level the user entered, from 0 to 40 inclusive, or -1 for Cancel or invalid
     * input. An out-of-range number is thrown as a NumberFormatException so it shares the message
     * shown for text that is not a number. For example, " 12 " gives 12, while "41" or "x" gives
     * -1.
     */
    private int askLevel(String prompt, int suggestion) {
        String s = JOptionPane.showInputDialog(this, prompt, Integer.toString(suggestion));
        if (s == null) return -1;
        try {
            int v = Integer.parseInt(s.trim());
            if (v < 0 || v > 40) throw new NumberFormatException();
            return v;
        } catch (NumberFormatException e) {
            JOptionPane.showMessageDialog(this, "Enter a security level between 0 and 40.");
            return -1;
        }
    }

    // ---- background work ---------------------------------------------------

    /**
     * Runs a long identity operation off the EDT with a small blocking progress dialog. The task
     * receives an atomic flag reflecting the "Stop" button (a no-op for operations that cannot be
     * stopped, such as generation). Selects the returned identity on success.
     */
    private void runWithProgress(String title, IdentityTask task, boolean cancellable) {
        // Shared between the Stop button on the event dispatch thread and the task on the worker
        // thread, which is why it is atomic.
        AtomicBoolean cancelled = new AtomicBoolean(false);
        // Modal, so setVisible(true) at the end of this method blocks until the worker's
        // completion step disposes the dialog.
        JDialog progress = new JDialog(this, "Please wait", true);
        JLabel status = new JLabel(title);
        JPanel panel = new JPanel(new BorderLayout(8, 8));
        panel.setBorder(BorderFactory.createEmptyBorder(16, 16, 12, 16));
        panel.add(status, BorderLayout.CENTER);
        if (cancellable) {
            JButton cancel = new JButton("Stop");
            cancel.setToolTipText("Keep the best level found so far");
            cancel.addActionListener(e -> cancelled.set(true));
            JPanel south = new JPanel();
            south.add(cancel);
            panel.add(south, BorderLayout.SOUTH);
        }
        // The window close button does nothing. Only the worker's completion can dismiss the
        // dialog, so it cannot vanish while the task is still running.
        progress.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        progress.getContentPane().add(panel);
        progress.pack();
        progress.setLocationRelativeTo(this);

        // The task calls this from the worker thread, so each update to the label is queued onto
        // the event dispatch thread.
        Consumer<String> report = msg -> SwingUtilities.invokeLater(() -> status.setText(msg));
        Thread worker = new Thread(() -> {
            IdentityEntry result = null;
            Exception failure = null;
            try {
                result = task.run(cancelled, report);
            } catch (Exception e) {
                failure = e;
            }
            // Copied into effectively final locals because the lambda below cannot capture result
            // and failure, which are reassigned.
            IdentityEntry selected = result;
            Exception thrown = failure;
            // All completion work runs on the event dispatch thread. Disposing the dialog releases
            // the blocked setVisible call, then the dialog shows the error or reloads and selects
            // the result.
            SwingUtilities.invokeLater(() -> {
                progress.dispose();
                if (thrown != null) {
                    error("Identity operation failed", thrown);
                } else {
                    reload();
                    if (selected != null) list.setSelectedValue(selected, true);
                }
            });
        }, "identity-work");
        // The thread is started from the event queue, which the modal dialog only pumps once
        // setVisible has shown it. So the dispose queued at the end of the task cannot run before
        // the dialog is displayed and leave it open with nothing to close it.
        SwingUtilities.invokeLater(worker::start);
        progress.setVisible(true);
    }

    private void error(String what, Exception e) {
        // Exceptions without a message fall back to toString, so the dialog still shows at least
        // the exception class.
        String detail = e.getMessage() == null ? e.toString() : e.getMessage();
        JOptionPane.showMessageDialog(this, what + ":\n" + detail, "Identities",
                JOptionPane.ERROR_MESSAGE);
    }
}
