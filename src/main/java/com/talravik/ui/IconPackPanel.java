/*
 * Builds the "Icon pack" options page: a combo holding a built-in entry plus every pack IconTheme
 * found, a summary label, an extra-folder field with a browse button, and a wrapping grid
 * previewing the highlighted pack's icon keys. Picking an entry makes that pack active in
 * IconTheme at once, so the whole client previews it live. apply() copies the choice into
 * Settings. revert() restores the values captured at construction and reloads the theme.
 */
package com.talravik.ui;

import com.talravik.config.Settings;
import com.talravik.gfx.IconPack;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
 * The "Icon pack" category of the Options dialog.
 *
 * <p>Chooses which {@link IconPack} supplies the client's
 * icons. Both the built-in icons and every installed pack are offered.
 * A preview grid shows the icons of the highlighted pack.
 */
final class IconPackPanel extends JPanel {

    /**
     * Rendered edge of each preview icon; the 44 px tile leaves 6 px of padding on each side.
     */
    private static final int PREVIEW_SIZE = 32;
    private static final int TILE = 44;

    /**
     * Held in the combo as a plain String, so any selection that is not an IconPack means no pack
     * is active.
     */
    private static final String BUILT_IN = "Built-in icons";

    private final Settings settings;
    /**
     * Snapshot for revert(), needed because selecting or browsing changes the theme, and browsing
     * also changes settings, before apply() runs.
     */
    private final String originalPackId;
    private final String originalPackDir;

    /**
     * Typed as Object because it holds both the BUILT_IN string and IconPack items.
     */
    private final JComboBox<Object> packCombo = new JComboBox<>();
    private final JLabel packInfo = new JLabel();
    private final JTextField packDirField;

    private final DefaultListModel<String> previewModel = new DefaultListModel<>();
    private final JList<String> preview = new JList<>(previewModel);

    IconPackPanel(Settings settings) {
        super(new BorderLayout(0, 8));
        this.settings = settings;
        this.originalPackId = settings.iconPack;
        this.originalPackDir = settings.iconPackDir;
        // Text typed here reaches settings only in apply() and triggers no rescan; only the Browse
        // button rescans.
        this.packDirField = new JTextField(settings.iconPackDir, 18);
        setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));

        add(buildHeader(), BorderLayout.NORTH);
        add(buildPreview(), BorderLayout.CENTER);
        reloadPacks();
    }

    /** Store the selections in the settings. */
    void apply() {
        settings.iconPackDir = packDirField.getText().trim();
        Object selected = packCombo.getSelectedItem();
        // The built-in entry is stored as an empty id.
        settings.iconPack = selected instanceof IconPack pack ? pack.id() : "";
    }

    /** Drop any selection made in this panel and restore the saved one. */
    void revert() {
        settings.iconPack = originalPackId;
        settings.iconPackDir = originalPackDir;
        // reload rescans using the restored folder and re-selects the saved pack, undoing the live
        // preview.
        IconTheme.get().reload(settings);
    }

    private JComponent buildHeader() {
        JPanel p = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(2, 2, 2, 2);
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.HORIZONTAL;

        packCombo.setToolTipText("Icon packs installed here or in a TeamSpeak 3 client");
        // Also fires for the addItem and setSelectedItem calls in reloadPacks, not just for user
        // picks, and each call rebuilds the preview.
        packCombo.addActionListener(e -> onPackSelected());
        packCombo.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                                                          boolean selected, boolean focus) {
                super.getListCellRendererComponent(list, value, index, selected, focus);
                // The built-in entry falls through to String.valueOf and shows its own text.
                setText(value instanceof IconPack pack
                        ? pack.name() : String.valueOf(value));
                return this;
            }
        });
        int row = 0;
        addRow(p, c, row++, new JLabel("Icon pack:"), packCombo);
        // packInfo goes in column 1 of its own row, under the combo, leaving the label column
        // empty; weightx is still 1 from addRow.
        c.gridx = 1;
        c.gridy = row++;
        packInfo.setEnabled(false);
        p.add(packInfo, c);

        JPanel dirRow = new JPanel(new BorderLayout(6, 0));
        JButton browse = new JButton("Browse…");
        browse.addActionListener(e -> browseForPackFolder());
        dirRow.add(packDirField, BorderLayout.CENTER);
        dirRow.add(browse, BorderLayout.EAST);
        packDirField.setToolTipText("Extra folder to look for icon packs in");
        addRow(p, c, row, new JLabel("Extra pack folder:"), dirRow);
        return p;
    }

    private JComponent buildPreview() {
        preview.setLayoutOrientation(JList.HORIZONTAL_WRAP);
        // With HORIZONTAL_WRAP, -1 lets tiles fill the viewport width and wrap to as many rows as
        // needed.
        preview.setVisibleRowCount(-1);
        preview.setFixedCellWidth(TILE);
        preview.setFixedCellHeight(TILE);
        preview.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                                                          boolean selected, boolean focus) {
                super.getListCellRendererComponent(list, value, index, selected, focus);
                String key = String.valueOf(value);
                // Goes through IconTheme, so it draws from whichever pack onPackSelected made
                // active, i.e. the highlighted one.
                ImageIcon icon = Icons.of(key, PREVIEW_SIZE);
                setText("");
                setIcon(icon);
                setToolTipText(key);
                setHorizontalAlignment(CENTER);
                return this;
            }
        });
        JScrollPane scroll = new JScrollPane(preview);
        scroll.setPreferredSize(new Dimension(360, 200));
        scroll.setBorder(BorderFactory.createTitledBorder("Icons in this pack"));
        return scroll;
    }

    /** Rescan the folders and rebuild the pack list. */
    private void reloadPacks() {
        IconTheme theme = IconTheme.get();
        // Reads settings.iconPackDir and settings.iconPack, which is why browseForPackFolder
        // writes the folder before calling here.
        theme.reload(settings);
        var selected = theme.activePack();

        // Clearing and refilling fire the combo listener with passing selections, so the explicit
        // onPackSelected below settles the final state.
        packCombo.removeAllItems();
        packCombo.addItem(BUILT_IN);
        for (var pack : theme.packs()) packCombo.addItem(pack);
        // A null active pack maps to the built-in entry.
        packCombo.setSelectedItem(selected == null ? BUILT_IN : selected);
        onPackSelected();
    }

    private void onPackSelected() {
        Object selected = packCombo.getSelectedItem();
        var pack = selected instanceof IconPack p ? p : null;
        // setPack returns early when the pack is unchanged, so re-selecting the same pack keeps
        // the cache and notifies no listeners.
        IconTheme.get().setPack(pack);

        previewModel.clear();
        if (pack == null) {
            packInfo.setText("Drawn by the client itself");
        } else {
            for (String key : pack.keys()) previewModel.addElement(key);
            // For example, a pack with 120 keys that falls back shows "120 icons, missing ones
            // from the default pack".
            packInfo.setText(pack.keys().size() + " icons"
                    + (pack.fallsBack() ? ", missing ones from the default pack" : ""));
        }
    }

    /** Let the user point the pack loader at a folder of their own. */
    private void browseForPackFolder() {
        JFileChooser chooser = new JFileChooser();
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        chooser.setDialogTitle("Folder containing icon packs");
        String current = packDirField.getText().trim();
        // An empty field leaves the chooser at its default directory.
        if (!current.isEmpty()) chooser.setCurrentDirectory(new File(current));
        // Cancelling leaves both the field and settings untouched.
        if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;
        packDirField.setText(chooser.getSelectedFile().getAbsolutePath());
        // Commit immediately so reloadPacks() reads the folder the user just picked.
        settings.iconPackDir = packDirField.getText();
        reloadPacks();
    }

    /**
     * Mutates the shared constraints, so gridx, gridy and weightx stay at the field's values for
     * whatever is added next.
     */
    private static void addRow(JPanel p, GridBagConstraints c, int row, JLabel label, Component field) {
        c.gridx = 0;
        c.gridy = row;
        c.weightx = 0;
        p.add(label, c);
        c.gridx = 1;
        c.weightx = 1;
        p.add(field, c);
    }
}
