package com.talravik.ui;

import com.talravik.text.BBCode;
import com.talravik.text.TsLink;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.BadLocationException;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

/**
 * Tabbed chat: a Server tab, a Channel tab and one Private tab per conversation partner. Each
 * message is shown with the sender's nickname before it.
 */
public final class ChatPanel extends JPanel {

    /** Where an outgoing chat line is destined. */
    public enum Target { CHANNEL, SERVER, PRIVATE }

    public interface SendHandler {
        /** {@code clientId} is meaningful only for {@link Target#PRIVATE}. */
        void send(Target target, int clientId, String text);
    }

    /** Routing for BBCode links in the chat tabs (the tab's editor pane is the popup parent). */
    public interface LinkHandler {
        void onClientLink(TsLink.Ref ref, Component parent, int x, int y);
        void onChannelLink(TsLink.Ref ref, Component parent, int x, int y);
    }

    private final JTabbedPane tabs = new JTabbedPane(JTabbedPane.BOTTOM);
    private final JTextField input = new JTextField();
    /**
     * SimpleDateFormat is not thread-safe. stamp() is only called inside edt tasks, so all use
     * stays on the event thread.
     */
    private final SimpleDateFormat time = new SimpleDateFormat("HH:mm:ss");

    /**
     * Server and Channel tabs use client id 0, which SendHandler ignores for those targets.
     */
    private final Tab serverTab = new Tab(Target.SERVER, 0, "Server");
    private final Tab channelTab = new Tab(Target.CHANNEL, 0, "Channel");
    /**
     * Private tabs are keyed by peer client id, so each peer has at most one tab.
     */
    private final Map<Integer, Tab> privateTabs = new LinkedHashMap<>();

    private SendHandler sendHandler;
    private LinkHandler linkHandler;

    public ChatPanel() {
        super(new BorderLayout());
        tabs.setFont(Theme.UI_FONT);
        addTab(serverTab, false);
        addTab(channelTab, false);
        // Index 0 is the Server tab.
        tabs.setSelectedIndex(0);
        // Selecting a tab shows its messages, so it is read.
        tabs.addChangeListener(e -> {
            Tab t = selectedTab();
            if (t != null) t.setUnread(false);
        });
        add(tabs, BorderLayout.CENTER);

        JPanel bottom = new JPanel(new BorderLayout(4, 0));
        bottom.setBorder(BorderFactory.createEmptyBorder(4, 0, 0, 0));
        bottom.add(input, BorderLayout.CENTER);
        JButton send = new JButton("Send");
        bottom.add(send, BorderLayout.EAST);
        add(bottom, BorderLayout.SOUTH);

        send.addActionListener(e -> fireSend());
        input.addActionListener(e -> fireSend());
        // Input stays disabled until setInputEnabled(true) is called.
        setInputEnabled(false);
    }

    public void setSendHandler(SendHandler handler) { this.sendHandler = handler; }

    public void setLinkHandler(LinkHandler handler) { this.linkHandler = handler; }

    /** Appends text to the chat input, ready to send. */
    public void appendToInput(String text) {
        edt(() -> {
            String cur = input.getText();
            // A space is inserted only when needed. For example "hi" + "x" gives "hi x", "hi " +
            // "x" gives "hi x", and "" + "x" gives "x".
            input.setText(cur.isEmpty() || cur.endsWith(" ") ? cur + text : cur + " " + text);
            input.requestFocusInWindow();
        });
    }

    public void setInputEnabled(boolean enabled) { input.setEnabled(enabled); }

    // --- private chats ------------------------------------------------------

    public void openPrivateChat(int clientId, String nickname) {
        edt(() -> {
            Tab tab = privateTab(clientId, nickname);
            tabs.setSelectedComponent(tab.scroll);
            input.requestFocusInWindow();
        });
    }

    /** Closes and clears all private chat tabs. */
    public void closePrivateChats() {
        edt(() -> {
            // Each tab is removed from the pane before the map is cleared. Otherwise the scroll
            // panes would be orphaned in tabs.
            for (Tab t : privateTabs.values()) tabs.remove(t.scroll);
            privateTabs.clear();
        });
    }

    private void fireSend() {
        String text = input.getText().trim();
        // Whitespace-only input, or input with no handler set, is not sent and stays in the field.
        if (text.isEmpty() || sendHandler == null) return;
        Tab tab = selectedTab();
        if (tab == null) return;
        sendHandler.send(tab.target, tab.clientId, text);
        // The field clears only after the handler returns.
        input.setText("");
    }

    // --- appending ----------------------------------------------------------

    public void appendSystem(String text) {
        // The text is escaped, so markup in system messages shows literally.
        edt(() -> serverTab.appendLine("<span style=\"color:" + hex(Theme.CHAT_SYSTEM) + "\">" + stamp()
                + BBCode.escape(text) + "</span>"));
    }

    public void appendServerMessage(int fromId, String from, String text) {
        edt(() -> serverTab.appendMessage(fromId, from, text));
    }

    public void appendChannelMessage(int fromId, String from, String text) {
        edt(() -> channelTab.appendMessage(fromId, from, text));
    }

    public void appendPrivateMessage(int peerId, String peerName, int fromId, String from, String text) {
        // A message from a peer without a tab opens one; peerName is used as its title only at
        // that point.
        edt(() -> privateTab(peerId, peerName).appendMessage(fromId, from, text));
    }

    private String stamp() {
        return "[" + time.format(new Date()) + "] ";
    }

    private Tab privateTab(int clientId, String nickname) {
        Tab tab = privateTabs.get(clientId);
        if (tab == null) {
            tab = new Tab(Target.PRIVATE, clientId, nickname);
            // The title is fixed at creation. A later nickname change does not rename an existing
            // tab.
            privateTabs.put(clientId, tab);
            addTab(tab, true);
        }
        return tab;
    }

    private void addTab(Tab tab, boolean closable) {
        tabs.addTab(tab.title, tab.scroll);
        // A custom header so private tabs can show an X that closes just that conversation.
        tabs.setTabComponentAt(tabs.indexOfComponent(tab.scroll), tab.header(closable));
    }

    /**
     * Only private tabs offer close. A later message from the same peer creates a fresh, empty
     * tab.
     */
    private void closeTab(Tab tab) {
        privateTabs.remove(tab.clientId);
        tabs.remove(tab.scroll);
    }

    private Tab selectedTab() {
        Component c = tabs.getSelectedComponent();
        if (c == serverTab.scroll) return serverTab;
        if (c == channelTab.scroll) return channelTab;
        for (Tab t : privateTabs.values()) if (t.scroll == c) return t;
        return null;
    }

    private void edt(Runnable task) {
        // On the event thread the task runs at once, so it takes effect before the caller
        // continues. Other threads queue it.
        if (SwingUtilities.isEventDispatchThread()) task.run();
        else SwingUtilities.invokeLater(task);
    }

    // --- per-tab state ------------------------------------------------------

    /** One chat tab: its own HTML feed and target. Private tabs host their conversation here. */
    private final class Tab {
        final Target target;
        final int clientId;
        final String title;

        final JEditorPane log = new JEditorPane();
        final JScrollPane scroll;
        private final HTMLDocument doc;
        private JLabel titleLabel;

        Tab(Target target, int clientId, String title) {
            this.target = target;
            this.clientId = clientId;
            this.title = title;

            HTMLEditorKit kit = new HTMLEditorKit();
            StyleSheet css = new StyleSheet();
            // The kit's default stylesheet is shared by all HTMLEditorKit instances. Linking it into a
            // new sheet that takes its place in this tab's document alone keeps these rules local.
            css.addStyleSheet(kit.getStyleSheet());
            css.addRule("body { font-family:sans-serif; font-size:11px; color:" + hex(Theme.CHAT_TEXT)
                    + "; margin:4px 6px; }");
            css.addRule("a { color:" + hex(Theme.CHAT_NAME) + "; text-decoration:none; }");
            // Clickable identities (links to a remote client) stand out like a nickname.
            css.addRule("a.identity { color:" + hex(Theme.CHAT_NAME)
                    + "; font-weight:bold; text-decoration:none; }");
            // Plain URLs in chat, styled as underlined links.
            css.addRule("a.extlink { color:" + hex(Theme.LINK) + "; text-decoration:underline; }");
            log.setEditorKit(kit);
            StyleSheet docSheet = ((HTMLDocument) log.getDocument()).getStyleSheet();
            docSheet.removeStyleSheet(kit.getStyleSheet());
            docSheet.addStyleSheet(css);
            log.setEditable(false);
            log.setBackground(Theme.CHAT_BG);
            // appendLine looks up the div with id "chatlog" and inserts every message into it.
            log.setText("<html><body><div id=\"chatlog\"></div></body></html>");
            doc = (HTMLDocument) log.getDocument();
            log.addHyperlinkListener(e -> {
                // Only clicks are handled. Hover enter and exit events are ignored.
                if (e.getEventType() != HyperlinkEvent.EventType.ACTIVATED) return;
                onLink(e.getDescription());
            });
            scroll = new JScrollPane(log);
            scroll.setBorder(BorderFactory.createEmptyBorder());
        }

        /** A click on a link in this tab's chat feed: BBCode targets route to the app's handlers
         *  (the pane is the popup parent); anything else is opened as an external link. */
        private void onLink(String href) {
            if (href == null) return;
            TsLink.Ref ref = TsLink.parse(href);
            // hrefs that TsLink cannot parse are treated as external links.
            if (ref == null) {
                Links.open(href, ChatPanel.this);
                return;
            }
            if (linkHandler == null) return;
            // getMousePosition is null when the pointer is outside the pane, so the popup falls
            // back to the top-left corner.
            Point p = log.getMousePosition();
            if (p == null) p = new Point(0, 0);
            if (ref.client) linkHandler.onClientLink(ref, log, p.x, p.y);
            else linkHandler.onChannelLink(ref, log, p.x, p.y);
        }

        Component header(boolean closable) {
            JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
            p.setOpaque(false);
            titleLabel = new JLabel(title);
            titleLabel.setFont(Theme.UI_FONT);
            p.add(titleLabel);
            if (closable) {
                JLabel close = new JLabel("\u00d7");
                close.setFont(Theme.UI_BOLD);
                close.setForeground(Theme.CHAT_SYSTEM);
                close.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                close.setToolTipText("Close chat");
                close.addMouseListener(new MouseAdapter() {
                    @Override public void mousePressed(MouseEvent e) { closeTab(Tab.this); }
                });
                p.add(close);
            }
            // Selecting the tab by clicking its header label should also work.
            p.addMouseListener(new MouseAdapter() {
                @Override public void mousePressed(MouseEvent e) { tabs.setSelectedComponent(scroll); }
            });
            // The header keeps its natural width but a fixed 20 px height.
            p.setPreferredSize(new Dimension(p.getPreferredSize().width, 20));
            return p;
        }

        /** A bolded, accent-colored title flags a tab with messages you have not seen yet. */
        void setUnread(boolean unread) {
            // titleLabel is null until header() runs. addTab calls it for every tab.
            if (titleLabel == null) return;
            titleLabel.setFont(unread ? Theme.UI_BOLD : Theme.UI_FONT);
            // A null foreground lets the label inherit its color again.
            titleLabel.setForeground(unread ? Theme.ACCENT : null);
        }

        void appendMessage(int fromId, String from, String text) {
            // The sender is a clickable identity when there is a client id to link to.
            String name = BBCode.escape(from);
            // Only a positive client id becomes a clickable link. Zero or negative gives plain
            // bold text.
            String sender = fromId > 0
                    ? "<a class=\"identity\" href=\""
                            + BBCode.escape(TsLink.clientHref(fromId, "", from)) + "\">" + name + "</a>"
                    : "<b style=\"color:" + hex(Theme.CHAT_NAME) + "\">" + name + "</b>";
            appendLine("<span style=\"color:" + hex(Theme.CHAT_SYSTEM) + "\">" + ChatPanel.this.stamp()
                    + "</span>" + sender + ": " + BBCode.toHtml(text));
        }

        void appendLine(String html) {
            try {
                doc.insertBeforeEnd(doc.getElement("chatlog"), "<div>" + html + "</div>");
                // Moving the caret to the end scrolls the feed to the newest line.
                log.setCaretPosition(doc.getLength());
            } catch (BadLocationException | IOException e) {
                // Should not happen for a well-formed container; ignore.
            }
            // A message in an unselected tab flags the tab; the flag clears on selection.
            if (tabs.getSelectedComponent() != scroll) setUnread(true);
        }
    }

    private static String hex(Color c) {
        // The mask drops the alpha channel; for example 0xFF336699 gives "#336699".
        return String.format("#%06X", c.getRGB() & 0xFFFFFF);
    }
}
