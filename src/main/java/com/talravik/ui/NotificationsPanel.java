/*
 * Edits sound pack, volume, extra pack folder and per-action notification flags for the settings
 * dialog. Action flags are edited in a copy of the shared notification settings that the table
 * model, renderers, context menu and footer buttons all read and write, and apply() copies it
 * back. Pack changes work differently: selecting a pack calls the notifier at once, and browsing
 * for a folder writes settings and rescans immediately, which is why revert() restores the pack
 * and folder captured at construction. The rows list, built once, maps each table row index to a
 * heading or an event.
 */
package com.talravik.ui;

import com.talravik.config.Settings;
import com.talravik.sound.NotificationSettings;
import com.talravik.sound.SoundEvent;
import com.talravik.sound.SoundNotifier;
import com.talravik.sound.SoundPack;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * Sound pack selection plus a table of every action that can be announced,
 * each optionally marked important (played while muted) or switched off
 * entirely.
 *
 * The panel edits a private working copy of the notification settings, so
 * nothing it changes in them reaches the live application until
 * {@link #apply()} is called.
 */
final class NotificationsPanel extends JPanel {

    /**
     * Used as both minimum and maximum width, so the checkbox column stays fixed and the label
     * column takes the rest.
     */
    private static final int TOGGLE_COLUMN_WIDTH = 34;

    /** One row of the table: a category heading, or the event it announces. */
    private static final class Row {
        /**
         * Set on every row, including event rows, where it repeats the event's category.
         */
        final SoundEvent.Category heading;
        /**
         * Null exactly on heading rows; isHeading() depends on this.
         */
        final SoundEvent event;

        Row(SoundEvent.Category heading, SoundEvent event) {
            this.heading = heading;
            this.event = event;
        }

        boolean isHeading() {
            return event == null;
        }
    }

    private final Settings settings;
    private final SoundNotifier sounds;
    /**
     * Changes made through the table, menu and Reset button land only here until apply() copies
     * them into settings.notifications.
     */
    private final NotificationSettings working;

    /**
     * Filled once by buildRows() before the table exists; the model, both renderers and
     * selectedEvent() use a table row index directly as an index into this list.
     */
    private final List<Row> rows = new ArrayList<>();

    // The pack state when this panel was opened, for revert().
    private final String originalPackId;
    private final String originalPackDir;

    private final JComboBox<SoundPack> packCombo = new JComboBox<>();
    private final JLabel packInfo = new JLabel();
    private final JSlider volume;
    private final JTextField packDirField;
    private final JTable table;
    private final EventTableModel tableModel = new EventTableModel();

    NotificationsPanel(Settings settings, SoundNotifier sounds) {
        super(new BorderLayout(0, 8));
        this.settings = settings;
        this.sounds = sounds;
        // A copy, so toggling flags here does not affect live notifications before apply().
        this.working = settings.notifications.copy();
        // Captured before reloadPacks() or a folder browse can change these settings.
        this.originalPackId = settings.soundPack;
        this.originalPackDir = settings.soundPackDir;

        // The setting is a fraction scaled to 0–100, e.g. 0.456 becomes round(45.6) = 46, and
        // apply() stores 46 / 100.0 = 0.46.
        this.volume = new JSlider(0, 100, (int) Math.round(settings.soundVolume * 100));
        this.packDirField = new JTextField(settings.soundPackDir, 18);
        // Rows must exist before the table is built, because the model reports rows.size() as its
        // row count.
        buildRows();
        this.table = buildTable();

        setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        add(buildHeader(), BorderLayout.NORTH);
        add(new JScrollPane(table), BorderLayout.CENTER);
        add(buildFooter(), BorderLayout.SOUTH);

        // Runs last because it triggers onPackSelected(), which writes packInfo and fires events
        // on the table model.
        reloadPacks();
    }

    /**
     * Writes the edits made here back into the shared settings and rescans the
     * packs when the extra pack folder changed.
     */
    void apply() {
        // Copies into the existing shared object rather than replacing it, so anything holding
        // settings.notifications sees the new values.
        settings.notifications.copyFrom(working);
        settings.soundVolume = volume.getValue() / 100.0;

        String dirText = packDirField.getText().trim();
        // A folder picked with Browse was already written to settings.soundPackDir, so it compares
        // equal here and is not rescanned again; only hand-typed edits count as changed.
        boolean dirChanged = !dirText.equals(settings.soundPackDir);
        settings.soundPackDir = dirText;

        // The selected item is null when the combo is empty.
        sounds.setPack((SoundPack) packCombo.getSelectedItem());
        if (dirChanged) {
            // Rescans only when the typed folder differs from the stored one.
            sounds.reload();
        }
    }

    /** Restores the pack and pack folder that were active when this panel opened. */
    void revert() {
        // Both values are put back before reload() is called; the notification flags and volume
        // need no undo because they only reach settings in apply().
        settings.soundPackDir = originalPackDir;
        settings.soundPack = originalPackId;
        sounds.reload();
    }

    private JComponent buildHeader() {
        JPanel p = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(2, 2, 2, 2);
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.HORIZONTAL;

        packCombo.setToolTipText("Sound packs installed here or in a TeamSpeak 3 client");
        // Fires on every selection change, including the ones caused by removeAllItems() and
        // addItem() in reloadPacks().
        packCombo.addActionListener(e -> onPackSelected());

        JButton test = new JButton("Test");
        test.setToolTipText("Play this pack's test sound");
        // Plays the fixed test event, whatever row is selected.
        test.addActionListener(e -> sounds.preview(SoundEvent.SPECIAL_SOUND_TEST));

        JPanel packRow = new JPanel(new BorderLayout(6, 0));
        packRow.add(packCombo, BorderLayout.CENTER);
        packRow.add(test, BorderLayout.EAST);

        int row = 0;
        addRow(p, c, row++, new JLabel("Sound pack:"), packRow);

        // The pack info line sits under the combo in column 1 with no label; c still carries
        // weightx 1 from the previous addRow().
        c.gridx = 1; c.gridy = row++;
        // Disabled only to draw the text greyed out.
        packInfo.setEnabled(false);
        p.add(packInfo, c);

        volume.setToolTipText("Volume of the notification sounds");
        addRow(p, c, row++, new JLabel("Sound volume:"), volume);

        JPanel dirRow = new JPanel(new BorderLayout(6, 0));
        JButton browse = new JButton("Browse…");
        browse.addActionListener(e -> browseForPackFolder());
        dirRow.add(packDirField, BorderLayout.CENTER);
        dirRow.add(browse, BorderLayout.EAST);
        packDirField.setToolTipText("Extra folder to look for sound packs in");
        // Last row, so the counter is not advanced.
        addRow(p, c, row, new JLabel("Extra pack folder:"), dirRow);

        return p;
    }

    private JComponent buildFooter() {
        JPanel p = new JPanel(new BorderLayout(6, 0));
        JLabel hint = new JLabel("<html><b>Bold</b> actions are important: "
                + "they are still played while your speakers are muted.</html>");
        hint.setBorder(BorderFactory.createEmptyBorder(4, 0, 0, 0));

        JPanel buttons = new JPanel();
        JButton important = new JButton("Toggle important");
        important.addActionListener(e -> toggleImportant());
        JButton play = new JButton("Play");
        play.addActionListener(e -> previewSelected());
        JButton defaults = new JButton("Reset");
        defaults.setToolTipText("Restore the default notification settings");
        defaults.addActionListener(e -> {
            // Resets only the working copy; the full data-changed event repaints every checkbox
            // and font.
            working.resetToDefaults();
            tableModel.fireTableDataChanged();
        });
        buttons.add(play);
        buttons.add(important);
        buttons.add(defaults);

        p.add(hint, BorderLayout.CENTER);
        p.add(buttons, BorderLayout.EAST);
        return p;
    }

    private JTable buildTable() {
        JTable t = new JTable(tableModel);
        t.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        t.setShowGrid(false);
        t.setTableHeader(null);
        // At least the font height plus 6, e.g. a 16-pixel font gives 22 if the default row height
        // is smaller.
        t.setRowHeight(Math.max(t.getRowHeight(), t.getFontMetrics(t.getFont()).getHeight() + 6));

        t.getColumnModel().getColumn(0).setMaxWidth(TOGGLE_COLUMN_WIDTH);
        t.getColumnModel().getColumn(0).setMinWidth(TOGGLE_COLUMN_WIDTH);
        // Wraps the table's own Boolean renderer, which draws a checkbox, so heading rows can be
        // blanked.
        t.getColumnModel().getColumn(0).setCellRenderer(new ToggleRenderer(t.getDefaultRenderer(Boolean.class)));
        t.getColumnModel().getColumn(1).setCellRenderer(new ActionRenderer());

        t.setPreferredScrollableViewportSize(new Dimension(360, 260));

        t.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // The first click of the pair has already selected the row, so previewSelected()
                // plays that row.
                if (e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1) {
                    previewSelected();
                }
            }

            @Override
            public void mousePressed(MouseEvent e) {
                showMenu(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                showMenu(e);
            }

            private void showMenu(MouseEvent e) {
                if (!e.isPopupTrigger()) {
                    return;
                }
                int row = t.rowAtPoint(e.getPoint());
                // Negative when the click is below the last row; headings get no menu.
                if (row < 0 || rows.get(row).isHeading()) {
                    return;
                }
                // Selects the row first because the menu's important item goes through
                // toggleImportant(), which acts on the selection.
                t.setRowSelectionInterval(row, row);
                contextMenu(rows.get(row).event).show(t, e.getX(), e.getY());
            }
        });

        return t;
    }

    private JPopupMenu contextMenu(SoundEvent event) {
        JPopupMenu menu = new JPopupMenu();

        // Labels reflect the state at the moment of opening; a new menu is built for each popup.
        JMenuItem important = new JMenuItem(working.isImportant(event)
                ? "Mark as Unimportant" : "Mark as Important");
        important.addActionListener(e -> toggleImportant());

        JMenuItem enabled = new JMenuItem(working.isEnabled(event) ? "Turn sound off" : "Turn sound on");
        enabled.addActionListener(e -> {
            working.setEnabled(event, !working.isEnabled(event));
            // Repaints every row after flipping the enabled flag of this event.
            tableModel.fireTableRowsUpdated(0, rows.size() - 1);
        });

        JMenuItem play = new JMenuItem("Play sound");
        play.addActionListener(e -> sounds.preview(event));

        menu.add(play);
        menu.addSeparator();
        menu.add(enabled);
        menu.add(important);
        return menu;
    }

    private void onPackSelected() {
        // Null when no packs were found.
        SoundPack pack = (SoundPack) packCombo.getSelectedItem();
        sounds.setPack(pack);
        // Empty author or version fall back, e.g. author "" and version "2" give "by unknown,
        // version 2".
        packInfo.setText(pack == null ? "No sound packs found"
                : "by " + (pack.author().isEmpty() ? "unknown" : pack.author())
                        + (pack.version().isEmpty() ? "" : ", version " + pack.version()));
        // ActionRenderer greys actions by sounds.hasSound(), which depends on the pack just set,
        // so every row is repainted.
        tableModel.fireTableDataChanged();
    }

    private void reloadPacks() {
        sounds.reload();
        // Read before rebuilding, because removing and adding items fires onPackSelected, which
        // changes the notifier's pack.
        SoundPack current = sounds.pack();
        packCombo.removeAllItems();
        for (SoundPack pack : sounds.availablePacks()) {
            packCombo.addItem(pack);
        }
        // Restores the pack read before the list was rebuilt.
        packCombo.setSelectedItem(current);
        // Called explicitly so the notifier and info label match the final selection even when no
        // selection event fired.
        onPackSelected();
    }

    private void browseForPackFolder() {
        JFileChooser chooser = new JFileChooser();
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        chooser.setDialogTitle("Folder containing sound packs");
        String current = packDirField.getText().trim();
        if (!current.isEmpty()) {
            // An empty field leaves the chooser at its default directory.
            chooser.setCurrentDirectory(new File(current));
        }
        // Cancelling changes neither the field nor settings.
        if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        packDirField.setText(chooser.getSelectedFile().getAbsolutePath());
        // Written to settings here, not in apply(), and the packs are rescanned at once; revert()
        // restores the folder seen when the panel opened.
        settings.soundPackDir = packDirField.getText();
        reloadPacks();
    }

    private SoundEvent selectedEvent() {
        int row = table.getSelectedRow();
        // Null when nothing is selected or a heading row is selected, so callers simply do
        // nothing.
        return (row < 0 || rows.get(row).isHeading()) ? null : rows.get(row).event;
    }

    private void previewSelected() {
        SoundEvent event = selectedEvent();
        if (event != null) {
            sounds.preview(event);
        }
    }

    private void toggleImportant() {
        SoundEvent event = selectedEvent();
        if (event == null) {
            return;
        }
        working.setImportant(event, !working.isImportant(event));
        // Only the selected row is repainted so its label switches between bold and plain.
        tableModel.fireTableRowsUpdated(table.getSelectedRow(), table.getSelectedRow());
    }

    private void buildRows() {
        // Each category gets a heading followed by its events in enum order; a category with no
        // events still gets a heading.
        for (SoundEvent.Category category : SoundEvent.Category.values()) {
            rows.add(new Row(category, null));
            for (SoundEvent event : SoundEvent.values()) {
                if (event.category() == category) {
                    rows.add(new Row(category, event));
                }
            }
        }
    }

    /**
     * Reuses one constraints object; the label column gets weightx 0 so the field column absorbs
     * extra width.
     */
    private static void addRow(JPanel p, GridBagConstraints c, int row, JLabel label, java.awt.Component field) {
        c.gridx = 0;
        c.gridy = row;
        c.weightx = 0;
        p.add(label, c);
        c.gridx = 1;
        c.weightx = 1;
        p.add(field, c);
    }

    private final class EventTableModel extends AbstractTableModel {

        @Override
        public int getRowCount() {
            return rows.size();
        }

        @Override
        public int getColumnCount() {
            return 2;
        }

        @Override
        public Class<?> getColumnClass(int column) {
            // Reporting Boolean for column 0 makes JTable use its checkbox editor there.
            return column == 0 ? Boolean.class : String.class;
        }

        @Override
        public Object getValueAt(int rowIndex, int column) {
            Row row = rows.get(rowIndex);
            if (column == 0) {
                // Headings return FALSE, but ToggleRenderer draws them blank.
                return row.isHeading() ? Boolean.FALSE : working.isEnabled(row.event);
            }
            return row.isHeading() ? row.heading.label() : row.event.label();
        }

        @Override
        public boolean isCellEditable(int rowIndex, int column) {
            // Only event checkboxes are editable, so clicks on heading rows never reach
            // setValueAt().
            return column == 0 && !rows.get(rowIndex).isHeading();
        }

        @Override
        public void setValueAt(Object value, int rowIndex, int column) {
            Row row = rows.get(rowIndex);
            if (column == 0 && !row.isHeading()) {
                // Boolean.TRUE.equals turns null or any non-Boolean value into false.
                working.setEnabled(row.event, Boolean.TRUE.equals(value));
            }
        }
    }

    /** Checkbox for event rows, blank cell for category headings. */
    private final class ToggleRenderer implements TableCellRenderer {

        private final TableCellRenderer checkBox;
        private final DefaultTableCellRenderer blank = new DefaultTableCellRenderer();

        ToggleRenderer(TableCellRenderer checkBox) {
            this.checkBox = checkBox;
        }

        @Override
        public java.awt.Component getTableCellRendererComponent(JTable table, Object value,
                boolean selected, boolean focused, int rowIndex, int column) {
            TableCellRenderer delegate = rows.get(rowIndex).isHeading() ? blank : checkBox;
            // The blank renderer gets an empty string so no "false" text shows on heading rows.
            return delegate.getTableCellRendererComponent(table,
                    delegate == blank ? "" : value, selected, focused, rowIndex, column);
        }
    }

    /** Event name cell: bold when important, grey when silent, category rows in bold. */
    private final class ActionRenderer extends DefaultTableCellRenderer {

        @Override
        public java.awt.Component getTableCellRendererComponent(JTable table, Object value,
                boolean selected, boolean focused, int rowIndex, int column) {
            // The superclass sets text and selection colours; everything below overrides font,
            // colour, border and tooltip.
            super.getTableCellRendererComponent(table, value, selected, focused, rowIndex, column);

            Row row = rows.get(rowIndex);
            Font base = table.getFont();
            if (row.isHeading()) {
                setFont(base.deriveFont(Font.BOLD));
                setForeground(selected ? table.getSelectionForeground() : table.getForeground());
                // The one renderer component is reused for every cell, so border and tooltip are
                // reset on each call.
                setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
                setToolTipText(null);
                return this;
            }

            // An 18-pixel left inset indents events under their heading.
            setBorder(BorderFactory.createEmptyBorder(2, 18, 2, 2));
            setFont(base.deriveFont(working.isImportant(row.event) ? Font.BOLD : Font.PLAIN));
            // Silent means the current pack has no sound for the event, independent of the enabled
            // checkbox.
            boolean silent = !sounds.hasSound(row.event);
            setForeground(selected ? table.getSelectionForeground()
                    : (silent ? Color.GRAY : table.getForeground()));
            setToolTipText(silent ? "This sound pack has no sound for this action" : null);
            return this;
        }
    }
}
