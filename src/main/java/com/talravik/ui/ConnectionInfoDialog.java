/*
 * Shows a non-modal window of one client's connection statistics: a summary grid plus four tabs
 * with the same five rows, one for totals and one each for speech, keep-alive and control packets.
 * A Swing timer calls refresh every second. refresh asks the connection for a snapshot, and the
 * reply is handed to the event thread, where apply formats every label and enlarges the window if
 * the text no longer fits. An atomic flag keeps at most one request outstanding, and the timer
 * stops when the window closes or the connection drops. Negative numbers mean unknown and are
 * shown as a dash.
 */
package com.talravik.ui;

import com.talravik.net.ConnectionStats;
import com.talravik.net.TeamspeakConnection;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.DecimalFormat;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * The "Connection Info" panel: a live view of a connected client's network statistics,
 * split per packet kind so speech traffic can be told apart from keep-alives and control
 * commands.
 *
 * <p>The server is polled once a second while the dialog is open; the refresh timer stops
 * itself once the connection is gone.
 */
public final class ConnectionInfoDialog extends JDialog {
    private static final int REFRESH_MS = 1000;

    private final TeamspeakConnection conn;
    private final int clientId;
    private final Timer timer;
    /**
     * Set when a request is sent and cleared when its reply is applied, so slow replies do not
     * pile up one request per tick.
     */
    private final AtomicBoolean inFlight = new AtomicBoolean();

    private final JLabel addressValue = value();
    private final JLabel versionValue = value();
    private final JLabel platformValue = value();
    private final JLabel idleValue = value();
    private final JLabel connectedValue = value();
    private final JLabel pingValue = value();
    private final JLabel filetransferValue = value();

    private final KindTab totalTab = new KindTab();
    private final KindTab speechTab = new KindTab();
    private final KindTab keepAliveTab = new KindTab();
    private final KindTab controlTab = new KindTab();

    public ConnectionInfoDialog(Frame owner, TeamspeakConnection conn, int clientId, String nickname) {
        // false makes the dialog non-modal, so the caller is not blocked and the window can stay
        // open beside the main one.
        super(owner, "Connection Info — " + nickname, false);
        this.conn = conn;
        this.clientId = clientId;

        JPanel content = new JPanel(new BorderLayout(0, 10));
        content.setBackground(Theme.WINDOW_BG);
        content.setBorder(BorderFactory.createEmptyBorder(12, 14, 12, 14));
        content.add(buildSummary(), BorderLayout.NORTH);
        content.add(buildTabs(), BorderLayout.CENTER);
        content.add(buildButtons(), BorderLayout.SOUTH);
        setContentPane(content);
        Dialogs.closeOnEscape(this);

        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        pack();
        setLocationRelativeTo(owner);

        // The Close button, Escape and the window's close button all dispose the dialog, which
        // fires windowClosed; the listener reads timer only then, after the constructor has
        // assigned it.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                ConnectionInfoDialog.this.timer.stop();
            }
        });

        timer = new Timer(REFRESH_MS, e -> refresh());
        // A zero initial delay fetches the first snapshot at once instead of leaving dashes for a
        // second.
        timer.setInitialDelay(0);
        timer.start();
    }

    // ----- layout -----

    private JPanel buildSummary() {
        JPanel grid = new JPanel(new GridBagLayout());
        grid.setBackground(Theme.WINDOW_BG);
        int row = 0;
        addRow(grid, row++, "Address", addressValue);
        addRow(grid, row++, "Client version", versionValue);
        addRow(grid, row++, "Platform", platformValue);
        addRow(grid, row++, "Ping", pingValue);
        addRow(grid, row++, "Idle time", idleValue);
        addRow(grid, row++, "Connected", connectedValue);
        addRow(grid, row, "Filetransfer (↑/↓)", filetransferValue);
        return grid;
    }

    private JTabbedPane buildTabs() {
        JTabbedPane tabs = new JTabbedPane();
        tabs.setFont(Theme.UI_FONT);
        tabs.setBackground(Theme.WINDOW_BG);
        tabs.addTab("Total", totalTab);
        tabs.addTab("Speech", speechTab);
        tabs.addTab("Keep Alive", keepAliveTab);
        tabs.addTab("Control", controlTab);
        return tabs;
    }

    private JPanel buildButtons() {
        JPanel bar = new JPanel();
        bar.setLayout(new BoxLayout(bar, BoxLayout.X_AXIS));
        bar.setBackground(Theme.WINDOW_BG);
        bar.add(Box.createHorizontalGlue());
        JButton close = new JButton("Close");
        close.addActionListener(e -> dispose());
        bar.add(close);
        return bar;
    }

    private static JLabel value() {
        // Starts as a dash so each row reads as unknown until the first reply is applied.
        JLabel l = new JLabel("—");
        l.setFont(Theme.UI_FONT);
        l.setForeground(Theme.TREE_TEXT);
        return l;
    }

    private static void addRow(JPanel grid, int row, String label, JLabel valueLabel) {
        GridBagConstraints lc = new GridBagConstraints();
        lc.gridx = 0;
        lc.gridy = row;
        lc.anchor = GridBagConstraints.WEST;
        lc.insets = new Insets(2, 0, 2, 16);
        JLabel key = new JLabel(label);
        key.setFont(Theme.UI_FONT);
        key.setForeground(new Color(0x5A6B7B));
        grid.add(key, lc);

        GridBagConstraints vc = new GridBagConstraints();
        vc.gridx = 1;
        vc.gridy = row;
        vc.weightx = 1;
        vc.anchor = GridBagConstraints.WEST;
        vc.fill = GridBagConstraints.HORIZONTAL;
        vc.insets = new Insets(2, 0, 2, 0);
        grid.add(valueLabel, vc);
    }

    // ----- refresh -----

    private void refresh() {
        // Checked on every tick, so a dropped connection stops polling while the window stays open
        // with its last values.
        if (!conn.isConnected()) {
            timer.stop();
            return;
        }
        // Ticks that arrive while a request is still pending are skipped, not queued.
        if (!inFlight.compareAndSet(false, true)) return;
        // invokeLater moves the flag reset and all label updates onto the event thread, which
        // Swing requires whatever thread delivers the reply.
        conn.requestConnectionInfo(clientId, stats -> SwingUtilities.invokeLater(() -> {
            inFlight.set(false);
            apply(stats);
        }));
    }

    private void apply(ConnectionStats s) {
        // A reply can arrive after the window has been disposed; returning here avoids touching
        // labels and avoids the pack call, which would make the window displayable again.
        if (!isDisplayable()) return;
        // For the local client a fixed caption replaces the IP.
        addressValue.setText(s.self ? "This computer" : orDash(s.ip));
        versionValue.setText(orDash(s.version));
        platformValue.setText(orDash(s.platform));
        pingValue.setText(formatPing(s.pingMs, s.pingDeviationMs));
        idleValue.setText(formatDuration(s.idleTimeMs));
        connectedValue.setText(formatDuration(s.connectedTimeMs));
        filetransferValue.setText(formatRate(s.filetransferBandwidthSent) + "  /  "
                + formatRate(s.filetransferBandwidthReceived));

        totalTab.update(totalSample(s));
        speechTab.update(kindSample(s, ConnectionStats.Kind.SPEECH));
        keepAliveTab.update(kindSample(s, ConnectionStats.Kind.KEEPALIVE));
        controlTab.update(kindSample(s, ConnectionStats.Kind.CONTROL));

        // Grow to fit the new values, but never shrink.
        growToFit();
    }

    private void growToFit() {
        // Compares the content pane's preferred size with its current size and packs only when
        // either dimension is too small; a window that is already large enough, including one the
        // user enlarged, keeps its size.
        Dimension pref = getContentPane().getPreferredSize();
        Dimension have = getContentPane().getSize();
        if (pref.width > have.width || pref.height > have.height) pack();
    }

    private static Sample totalSample(ConnectionStats s) {
        Sample sample = new Sample();
        sample.packetLoss = s.packetLoss;
        sample.packetsSent = s.packetsSentTotal;
        sample.packetsReceived = s.packetsReceivedTotal;
        sample.bytesSent = s.bytesSentTotal;
        sample.bytesReceived = s.bytesReceivedTotal;
        sample.bwSentSecond = s.bandwidthSentLastSecond;
        sample.bwReceivedSecond = s.bandwidthReceivedLastSecond;
        sample.bwSentMinute = s.bandwidthSentLastMinute;
        sample.bwReceivedMinute = s.bandwidthReceivedLastMinute;
        return sample;
    }

    private static Sample kindSample(ConnectionStats s, ConnectionStats.Kind kind) {
        Sample sample = new Sample();
        ConnectionStats.KindStats k = s.kind(kind);
        // A kind missing from the snapshot leaves every field at -1, so that tab shows dashes
        // throughout instead of its previous values.
        if (k == null) return sample;
        sample.packetLoss = k.packetLoss;
        sample.packetsSent = k.packetsSent;
        sample.packetsReceived = k.packetsReceived;
        sample.bytesSent = k.bytesSent;
        sample.bytesReceived = k.bytesReceived;
        sample.bwSentSecond = k.bandwidthSentLastSecond;
        sample.bwReceivedSecond = k.bandwidthReceivedLastSecond;
        sample.bwSentMinute = k.bandwidthSentLastMinute;
        sample.bwReceivedMinute = k.bandwidthReceivedLastMinute;
        return sample;
    }

    /** Every field unknown (-1) until a snapshot says otherwise. */
    private static final class Sample {
        double packetLoss = -1;
        long packetsSent = -1;
        long packetsReceived = -1;
        long bytesSent = -1;
        long bytesReceived = -1;
        long bwSentSecond = -1;
        long bwReceivedSecond = -1;
        long bwSentMinute = -1;
        long bwReceivedMinute = -1;
    }

    /** One tab of statistics; the same fields repeat for each packet kind. */
    private static final class KindTab extends JPanel {
        private final JLabel packetLoss = value();
        private final JLabel packets = value();
        private final JLabel bytes = value();
        private final JLabel bandwidthSecond = value();
        private final JLabel bandwidthMinute = value();

        KindTab() {
            super(new GridBagLayout());
            setBackground(Theme.WINDOW_BG);
            setBorder(BorderFactory.createEmptyBorder(10, 12, 10, 12));
            int row = 0;
            addRow(this, row++, "Packet loss", packetLoss);
            addRow(this, row++, "Packets (↑/↓)", packets);
            addRow(this, row++, "Transferred (↑/↓)", bytes);
            addRow(this, row++, "Bandwidth · last second (↑/↓)", bandwidthSecond);
            addRow(this, row, "Bandwidth · last minute (↑/↓)", bandwidthMinute);
        }

        /**
         * Each row shows sent first and received second, separated by a slash.
         */
        void update(Sample s) {
            packetLoss.setText(formatLoss(s.packetLoss));
            packets.setText(formatCount(s.packetsSent) + "  /  " + formatCount(s.packetsReceived));
            bytes.setText(formatBytes(s.bytesSent) + "  /  " + formatBytes(s.bytesReceived));
            bandwidthSecond.setText(formatRate(s.bwSentSecond) + "  /  " + formatRate(s.bwReceivedSecond));
            bandwidthMinute.setText(formatRate(s.bwSentMinute) + "  /  " + formatRate(s.bwReceivedMinute));
        }
    }

    // ----- formatting -----

    private static final DecimalFormat GROUPED = new DecimalFormat("#,##0");

    private static String orDash(String s) {
        return s == null || s.isEmpty() ? "—" : s;
    }

    /**
     * Rounds to whole milliseconds: 42.6 with deviation 3.2 gives "43 ms  (± 3 ms)". A deviation
     * of zero or less leaves the bracket off, and a negative ping shows a dash.
     */
    private static String formatPing(double ms, double deviationMs) {
        if (ms < 0) return "—";
        String base = Math.round(ms) + " ms";
        if (deviationMs > 0) base += "  (± " + Math.round(deviationMs) + " ms)";
        return base;
    }

    /**
     * Takes a fraction, not a percentage: 0.0123 becomes "1.23 %".
     */
    private static String formatLoss(double fraction) {
        if (fraction < 0) return "—";
        return new DecimalFormat("0.00").format(fraction * 100.0) + " %";
    }

    private static String formatCount(long n) {
        return n < 0 ? "—" : GROUPED.format(n);
    }

    /**
     * Each unit steps by 1024, and each threshold test uses the unrounded value: 1023 gives "1023
     * B", 1536 gives "1.5 KiB", and 1,048,576 gives "1.00 MiB" because its KiB value of 1024 is
     * not below 1024. Anything from one GiB up stays in GiB. Unlike the other formatters, it is
     * package-private.
     */
    static String formatBytes(long bytes) {
        if (bytes < 0) return "—";
        if (bytes < 1024) return bytes + " B";
        double kib = bytes / 1024.0;
        if (kib < 1024) return new DecimalFormat("0.0").format(kib) + " KiB";
        double mib = kib / 1024.0;
        if (mib < 1024) return new DecimalFormat("0.00").format(mib) + " MiB";
        return new DecimalFormat("0.00").format(mib / 1024.0) + " GiB";
    }

    /**
     * Uses the same scale as formatBytes with "/s" appended, so 2048 gives "2.0 KiB/s".
     */
    private static String formatRate(long bytesPerSecond) {
        return bytesPerSecond < 0 ? "—" : formatBytes(bytesPerSecond) + "/s";
    }

    /**
     * Truncates to whole seconds and drops leading zero units, but keeps every unit after the
     * first non-zero one: 3,725,000 ms gives "1h 2m 5s", 90,061,000 ms gives "1d 1h 1m 1s",
     * 86,405,000 ms gives "1d 0h 0m 5s", and anything under a second gives "0s".
     */
    private static String formatDuration(long ms) {
        if (ms < 0) return "—";
        long totalSeconds = ms / 1000;
        long days = totalSeconds / 86400;
        long hours = (totalSeconds % 86400) / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;
        StringBuilder sb = new StringBuilder();
        if (days > 0) sb.append(days).append("d ");
        if (days > 0 || hours > 0) sb.append(hours).append("h ");
        if (days > 0 || hours > 0 || minutes > 0) sb.append(minutes).append("m ");
        sb.append(seconds).append("s");
        return sb.toString();
    }
}
