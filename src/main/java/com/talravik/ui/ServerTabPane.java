package com.talravik.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;

/**
 * The server-window tab area: a thin wrapper around {@link JTabbedPane} that
 * adds (1) a close button on each tab, (2) mouse-wheel switching while the
 * pointer isn't over the tab content, and (3) a microphone icon next to the
 * tab of the given server.
 *
 * <p>With a single tab there is no tab strip at all: the lone server's
 * panel is shown directly; the strip appears from the second tab on.
 */
final class ServerTabPane extends JPanel {

    /** Callbacks from the tab headers and the wheel. */
    interface Listener {
        void selectTab(ServerTab tab);
        void closeTab(ServerTab tab);
    }

    private final Listener listener;

    private final JTabbedPane tabbed = new JTabbedPane();
    private final List<ServerTab> tabs = new ArrayList<>();
    private boolean tabbedMode;   // currently hosted in the JTabbedPane?
    /**
     * Set while tabs are changed from code, so the change listener does not report them back as
     * user selections.
     */
    private boolean updating;

    ServerTabPane(Listener listener) {
        super(new BorderLayout());
        this.listener = listener;
        tabbed.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
        tabbed.setFocusable(false);
        tabbed.addChangeListener(e -> {
            // Without this check, relayout and setSelected would call listener.selectTab and loop
            // back.
            if (updating) return;
            int i = tabbed.getSelectedIndex();
            if (i >= 0 && i < tabs.size()) listener.selectTab(tabs.get(i));
        });
        // wheel switching only when the pointer is NOT on the content
        tabbed.addMouseWheelListener(this::onWheel);
    }

    private void onWheel(MouseWheelEvent e) {
        if (!tabbedMode) return;
        Component content = tabbed.getSelectedComponent();
        // The wheel over the content is left alone so lists and text areas inside it still scroll.
        if (content != null && content.getBounds().contains(e.getPoint())) return;

        int steps = e.getWheelRotation();
        if (steps == 0) return;
        // Clamped with no wrap-around. With 3 tabs at index 2, steps +1 gives 2 and nothing
        // changes.
        int target = Math.max(0, Math.min(tabs.size() - 1, tabbed.getSelectedIndex() + steps));
        if (target != tabbed.getSelectedIndex()) listener.selectTab(tabs.get(target));
        // Consumed even at either end, so the event does not reach parent components.
        e.consume();
    }

    /** Track a tab; the strip shows from the second tab on. */
    void addTab(ServerTab tab) {
        tabs.add(tab);
        relayout();
    }

    void removeTab(ServerTab tab) {
        tabs.remove(tab);
        relayout();
    }

    void setSelected(ServerTab tab) {
        int i = tabs.indexOf(tab);
        // In single-panel mode there is no strip, so nothing is selected.
        if (tabbedMode && i >= 0 && tabbed.getSelectedIndex() != i) {
            updating = true;
            try {
                tabbed.setSelectedIndex(i);
            } finally {
                updating = false;
            }
        }
    }

    /** Refresh titles, statuses, the strip close buttons and the mic icon. */
    void refresh(ServerTab micTab) {
        if (!tabbedMode) return;    // the single panel has no strip to decorate
        for (int i = 0; i < tabs.size(); i++) {
            ServerTab tab = tabs.get(i);
            tabbed.setTitleAt(i, tab.title());
            tabbed.setToolTipTextAt(i, tab.status());
            // Headers are rebuilt on every refresh. Index i matches the strip because relayout
            // adds tabs in list order.
            tabbed.setTabComponentAt(i, buildTabComponent(tab, tab == micTab));
        }
    }

    /** The lone server occupies the whole area without a strip. */
    private void relayout() {
        // One tab is shown bare. Zero tabs leave the area empty.
        boolean wantTabs = tabs.size() > 1;
        updating = true;
        try {
            // A component has only one parent, so both containers are emptied before the panels
            // are re-added to either one.
            removeAll();
            tabbed.removeAll();
            if (wantTabs) {
                for (ServerTab tab : tabs) {
                    tabbed.addTab(tab.title(), tab.component());
                }
                add(tabbed, BorderLayout.CENTER);
            } else if (!tabs.isEmpty()) {
                add(tabs.get(0).component(), BorderLayout.CENTER);
            }
            // After a switch to tabbed mode the headers are plain titles until refresh is called.
            tabbedMode = wantTabs;
        } finally {
            updating = false;
        }
        // The child structure changed, so the layout must be redone.
        revalidate();
        repaint();
    }

    /** Tab header: mic-active icon + title + close button. */
    private JComponent buildTabComponent(ServerTab tab, boolean hasMic) {
        JPanel cell = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        cell.setOpaque(false);
        cell.setBorder(BorderFactory.createEmptyBorder(1, 0, 1, 0));

        javax.swing.Icon micIcon = hasMic ? Icons.micActiveSmall() : null;
        JLabel label = new JLabel(tab.title(), micIcon, SwingConstants.LEADING);
        label.setFont(Theme.UI_FONT);
        label.setToolTipText(hasMic ? "Speaking on this server" : tab.status());
        // a press on the header selects the tab (the JTabbedPane's
        // own label is replaced by this component, so do it ourselves)
        label.addMouseListener(new MouseAdapter() {
            @Override public void mousePressed(MouseEvent e) {
                // Tab selection goes through the listener, like wheel and strip changes.
                listener.selectTab(tab);
            }
        });
        cell.add(label);

        JButton close = new JButton("✕");
        close.setFont(Theme.UI_FONT);
        close.setFocusable(false);
        close.setBorder(BorderFactory.createEmptyBorder());
        close.setContentAreaFilled(false);
        close.setMargin(new Insets(0, 0, 0, 0));
        close.setForeground(Theme.CHAT_SYSTEM);
        close.setPreferredSize(new Dimension(14, 14));
        close.setToolTipText("Close this connection");
        close.addActionListener(e -> listener.closeTab(tab));
        cell.add(close);
        return cell;
    }
}
