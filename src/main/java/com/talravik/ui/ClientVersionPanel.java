/*
 * Edits the version, operating system and signature this client reports when it connects, along
 * with a checkbox that switches the custom report on. The constructor copies the settings into the
 * form and apply copies the trimmed form back, so nothing reaches the settings object until a
 * caller invokes apply. A reset button refills the fields from the built-in version without
 * touching the checkbox or the settings.
 */
package com.talravik.ui;

import com.talravik.config.ClientVersion;
import com.talravik.config.Settings;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The client version panel: what this client reports to the servers it connects to.
 * The fields take any value.
 */
final class ClientVersionPanel extends JPanel {
    private final Settings settings;

    /**
     * Its state only enables or disables the three inputs; apply stores their text whether or not
     * it is ticked.
     */
    private final JCheckBox enabled = new JCheckBox("Report a custom version and operating system");
    private final JTextField versionField = new JTextField(24);
    private final JComboBox<String> platformCombo = new JComboBox<>();
    private final JTextField signField = new JTextField(24);

    ClientVersionPanel(Settings settings) {
        super(new BorderLayout(0, 8));
        this.settings = settings;
        setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        // The form is built before load so the platform list is already populated when load picks
        // an entry from it.
        add(buildForm(), BorderLayout.NORTH);
        load();
        enabled.addActionListener(e -> updateEnabled());
        // Called once by hand because setSelected in load fires no action event; without it the
        // fields would stay enabled after loading an unticked setting.
        updateEnabled();
    }

    /** Save the form back into the settings object. */
    void apply() {
        settings.customVersion = enabled.isSelected();
        settings.clientVersion = versionField.getText().trim();
        // Reads the editor rather than the selected item, so text typed into the box counts even
        // if it was never committed as a selection.
        settings.clientPlatform = String.valueOf(platformCombo.getEditor().getItem()).trim();
        settings.clientVersionSign = signField.getText().trim();
    }

    private JComponent buildForm() {
        JPanel p = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(2, 2, 2, 2);
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.HORIZONTAL;

        platformCombo.setEditable(true);
        for (String platform : ClientVersion.PLATFORMS) platformCombo.addItem(platform);

        versionField.setToolTipText("Version string, e.g. 3.5.6 [Build: 1603963200]");
        platformCombo.setToolTipText("Operating system shown to other clients");
        signField.setToolTipText("TeamSpeak's signature for this version and platform");

        JButton reset = new JButton("Use built-in");
        reset.setToolTipText("Put back the version this client ships with");
        reset.addActionListener(e -> fill(ClientVersion.DEFAULT));

        int row = 0;
        c.gridx = 0;
        c.gridy = row++;
        c.gridwidth = 2;
        p.add(enabled, c);
        // One constraints object is reused for every component, so width, weight and fill changes
        // must be undone before the next one is added; here the checkbox row is done spanning both
        // columns.
        c.gridwidth = 1;
        addRow(p, c, row++, new JLabel("Version:"), versionField);
        addRow(p, c, row++, new JLabel("Operating system:"), platformCombo);
        addRow(p, c, row++, new JLabel("Signature:"), signField);
        c.gridx = 1;
        c.gridy = row++;
        c.fill = GridBagConstraints.NONE;
        p.add(reset, c);

        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridx = 0;
        c.gridy = row;
        c.gridwidth = 2;
        p.add(new JLabel("<html><body style='width:320px'>Any version and operating system can be "
                + "entered; a server that verifies the signature will only accept the version and "
                + "platform TeamSpeak issued it for. Takes effect the next time you connect."
                + "</body></html>"), c);
        return p;
    }

    private void load() {
        enabled.setSelected(settings.customVersion);
        fill(new ClientVersion("", settings.clientVersion, settings.clientPlatform,
                settings.clientVersionSign));
    }

    private void fill(ClientVersion v) {
        versionField.setText(v.version());
        platformCombo.setSelectedItem(v.platform());
        // The editor text is set as well because apply reads the editor, not the selection.
        platformCombo.getEditor().setItem(v.platform());
        signField.setText(v.sign());
    }

    private void updateEnabled() {
        boolean on = enabled.isSelected();
        versionField.setEnabled(on);
        platformCombo.setEnabled(on);
        signField.setEnabled(on);
    }

    private static void addRow(JPanel p, GridBagConstraints c, int row, JLabel label, Component field) {
        c.gridx = 0;
        c.gridy = row;
        c.weightx = 0;
        p.add(label, c);
        c.gridx = 1;
        // Only the field column takes extra width when the panel grows.
        c.weightx = 1;
        p.add(field, c);
    }
}
