package com.talravik.ui;

import com.talravik.config.AwayMessages;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

/**
 * Lists the saved away-message presets. Rows are editable in place - double-click a message to
 * reword it. Every change is saved straight away (see {@link AwayMessages}) and reported through
 * {@code onChanged}, so anything showing the presets can refresh.
 */
public final class AwayMessagesDialog extends JDialog {

    /** Backing store, edited in place and written through on every change. */
    private final AwayMessages messages;

    /** Called after every change to the presets, or null. */
    private final Runnable onChanged;

    /** One editable column - the message itself. */
    private final Model model = new Model();

    /**
     * The model reads messages.all() on every call, so each change to the list must be followed by
     * the matching fire* event.
     */
    private final JTable table = new JTable(model);

    public AwayMessagesDialog(final Frame owner, final AwayMessages messages, final Runnable onChanged) {
        super(owner, "Away Message Presets", true);
        this.messages = messages;
        this.onChanged = onChanged;

        // A single column needs no header.
        table.setTableHeader(null);
        table.setShowGrid(false);
        table.setFillsViewportHeight(true);
        // The row height is at least 20 pixels, keeping the look and feel's height if that is
        // taller.
        table.setRowHeight(Math.max(20, table.getRowHeight()));
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Double-click starts the edit; typing straight over a selection does not.
        table.putClientProperty("JTable.autoStartsEdit", Boolean.FALSE);

        final JScrollPane scroll = new JScrollPane(table);
        scroll.setBorder(BorderFactory.createEmptyBorder(8, 8, 4, 8));

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(scroll, BorderLayout.CENTER);
        getContentPane().add(buildButtons(), BorderLayout.SOUTH);

        // Escape goes through closeDialog, like the Close button, so an edit in progress is
        // stopped before the dialog goes.
        Dialogs.closeOnEscape(this, this::closeDialog);
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        setSize(new Dimension(360, 300));
        setLocationRelativeTo(owner);
    }

    private JPanel buildButtons() {
        final JPanel buttons = new JPanel();
        buttons.setLayout(new BoxLayout(buttons, BoxLayout.X_AXIS));
        buttons.setBorder(BorderFactory.createEmptyBorder(0, 8, 8, 8));
        addButton(buttons, "Add", this::addEntry);
        addButton(buttons, "Remove", this::removeSelected);
        buttons.add(Box.createHorizontalGlue());
        addButton(buttons, "Close", this::closeDialog);
        return buttons;
    }

    private void addButton(final JPanel panel, final String text, final Runnable action) {
        final JButton b = new JButton(text);
        b.addActionListener(e -> action.run());
        panel.add(b);
        panel.add(Box.createHorizontalStrut(4));
    }

    /**
     * Appends a placeholder preset, saves it and drops straight into editing it, so a new message
     * is one gesture.
     */
    private void addEntry() {
        // Stopping a pending edit first commits it, through setValueAt, to the row it was started
        // on, before any row index changes.
        stopEditing();
        messages.add("New away message");
        // This row index holds only while add() appends to the end of all().
        final int row = messages.all().size() - 1;
        model.fireTableRowsInserted(row, row);
        table.setRowSelectionInterval(row, row);
        table.scrollRectToVisible(table.getCellRect(row, 0, true));
        // The placeholder is saved before editing starts, so it is kept even if the edit is
        // cancelled.
        persist();
        table.editCellAt(row, 0);
        if (table.getEditorComponent() != null)
            table.getEditorComponent().requestFocusInWindow();
    }

    private void removeSelected() {
        stopEditing();
        final int row = table.getSelectedRow();
        if (row < 0)
            return;
        messages.remove(row);
        model.fireTableRowsDeleted(row, row);
        if (!messages.all().isEmpty()) {
            // The selection stays at the same index, or moves to the new last row; removing index
            // 2 of 3 selects index 1. An emptied list leaves nothing selected.
            final int next = Math.min(row, messages.all().size() - 1);
            table.setRowSelectionInterval(next, next);
        }
        persist();
    }

    private void closeDialog() {
        stopEditing();
        dispose();
    }

    private void stopEditing() {
        if (table.isEditing())
            table.getCellEditor().stopCellEditing();
    }

    /** Writes the list out and runs {@code onChanged}, if any. */
    private void persist() {
        messages.save();
        if (onChanged != null)
            onChanged.run();
    }

    /** A single column mapped straight onto {@link AwayMessages#all()}. */
    private final class Model extends AbstractTableModel {
        @Override
        public int getRowCount() {
            return messages.all().size();
        }

        @Override
        public int getColumnCount() {
            return 1;
        }

        @Override
        public Object getValueAt(final int row, final int column) {
            return messages.all().get(row);
        }

        @Override
        public boolean isCellEditable(final int row, final int column) {
            return true;
        }

        @Override
        public void setValueAt(final Object value, final int row, final int column) {
            // The text is trimmed. Since getValueAt reads the list, a rejected blank simply shows
            // the old text again.
            final String text = value == null ? "" : value.toString().trim();
            if (text.isEmpty())
                return; // a blank does not overwrite the preset
            messages.set(row, text);
            persist();
        }
    }
}
