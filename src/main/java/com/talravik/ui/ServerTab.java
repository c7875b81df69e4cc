/*
 * Connects one server session to its Swing panels and keeps the per-session user state. User input
 * comes in through the chat send handler, the chat link handlers and the ServerTreePanel.Actions
 * callbacks; each checks the connection state before forwarding to the TeamspeakConnection. Server
 * events come back through the ConnectionListener callbacks, and most of them are posted with
 * invokeLater before they touch the tree, info and chat panels or the host's tab header. A connect
 * runs in a fixed order: isBusy guard, background identity resolution, conn.connect, then
 * onConnected resets the user flags, while onDisconnected clears the model and selection.
 */
package com.talravik.ui;

import com.talravik.audio.AudioBackend;
import com.talravik.config.IdentityEntry;
import com.talravik.config.IdentityStore;
import com.talravik.config.Settings;
import com.talravik.net.ChannelNode;
import com.talravik.net.ClientEntry;
import com.talravik.net.ConnectionListener;
import com.talravik.net.TeamspeakConnection;
import com.talravik.sound.SoundNotifier;
import com.talravik.text.TsLink;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

/**
 * One server connection, docked as a tab in the main window: owns its
 * {@link TeamspeakConnection}, its tree, info and chat panels, and the
 * per-connection user state (mic mute, deafen, away, commander).
 */
final class ServerTab implements ConnectionListener, ServerTreePanel.Actions {

    /**
     * Receives tabUpdated, tabConnected, tabDisconnected and selectTab notices, and is the parent
     * of every dialog opened here.
     */
    private final MainFrame host;
    private final Settings settings;
    private final IdentityStore identities;
    private final TeamspeakConnection conn;
    private final GroupIcons groupIcons;

    private final ServerTreePanel treePanel;
    private final ChatPanel chatPanel;
    private final InfoPanel infoPanel = new InfoPanel();
    private final JComponent component;

    // connection info, mirrored from callbacks so the host can read it
    private String title = "New connection";
    private String status = "Not connected";
    /**
     * Volatile because the identity-resolve thread clears it on failure while the event thread
     * reads it through isBusy; it covers the gap between connect() and onConnected or
     * onDisconnected.
     */
    private volatile boolean connecting;

    // identity in use for this connection
    private String identityId = "";
    /** The nickname and server password of the latest connect, for a bookmark of this server. */
    private String nickname = "", serverPassword = "";

    // user state (reset on connect)
    private boolean micMuted;
    private boolean deafened;
    private boolean away;
    private String awayMessage = "";
    private boolean commander;

    /**
     * The last tree selection; renderInfo redraws from it whenever the model, client info or icons
     * change, and onDisconnected sets it to null.
     */
    private Object currentSelection;

    ServerTab(MainFrame host, Settings settings, IdentityStore identities,
              AudioBackend audio, SoundNotifier sounds) {
        this.host = host;
        this.settings = settings;
        this.identities = identities;
        // Passing this as the listener routes every connection callback into this tab; conn must
        // exist before groupIcons and treePanel, which read its icon cache and model.
        this.conn = new TeamspeakConnection(settings, audio, this, sounds);
        this.groupIcons = new GroupIcons(conn.getIcons());
        this.treePanel = new ServerTreePanel(conn.getModel(), groupIcons, this);
        this.chatPanel = new ChatPanel();

        chatPanel.setSendHandler(this::onSendChat);
        chatPanel.setLinkHandler(new ChatPanel.LinkHandler() {
            @Override public void onClientLink(TsLink.Ref ref, Component source, int x, int y) {
                ServerTab.this.onClientLink(ref, source, x, y);
            }
            @Override public void onChannelLink(TsLink.Ref ref, Component source, int x, int y) {
                ServerTab.this.onChannelLink(ref, source, x, y);
            }
        });
        // Chat input stays off until onConnected turns it on, and onDisconnected turns it off
        // again.
        chatPanel.setInputEnabled(false);

        JSplitPane leftColumn = new JSplitPane(JSplitPane.VERTICAL_SPLIT, treePanel, infoPanel);
        // The tree gets 68% of any extra height and the info panel the rest.
        leftColumn.setResizeWeight(0.68);
        leftColumn.setContinuousLayout(true);
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, leftColumn, chatPanel);
        split.setResizeWeight(0.55);
        // The divider starts 400 pixels from the left, and 55% of later extra width goes to the
        // tree column.
        split.setDividerLocation(400);
        split.setContinuousLayout(true);
        this.component = split;
    }

    // ---- status accessors (for the host / tab header) ----

    JComponent component() { return component; }

    TeamspeakConnection connection() { return conn; }

    ChatPanel chat() { return chatPanel; }

    String title() { return title; }

    String status() { return status; }

    boolean isConnected() { return conn.isConnected(); }

    /**
     * True during identity loading too, when conn is not connected yet, so a second connect()
     * issued in that window is ignored.
     */
    boolean isBusy() { return connecting || conn.isConnected(); }

    String address() { return conn.getServerHost(); }

    int port() { return conn.getServerPort(); }

    String identityId() { return identityId; }

    String nickname() { return nickname; }

    String serverPassword() { return serverPassword; }

    boolean isMicMuted() { return micMuted; }

    boolean isDeafened() { return deafened; }

    boolean isAway() { return away; }

    String awayMessage() { return awayMessage; }

    boolean isCommander() { return commander; }

    /** Full path of the channel our own client sits in ("" when unknown). */
    String currentChannelPath() {
        // Returns "" when disconnected, and also when our own client is not yet in the model.
        if (!conn.isConnected()) return "";
        ClientEntry self = conn.getModel().getClient(conn.getSelfClientId());
        return self == null ? "" : conn.getModel().channelPath(self.channelId);
    }

    // ---- connect / disconnect ----

    /**
     * Connect asynchronously: the identity is resolved on a background thread,
     * then the connection is started with it.
     */
    void connect(String host, int port, String nickname,
                 String serverPassword, String identityId,
                 String channel, String channelPassword) {
        // A connect request while loading or connected is dropped without any message.
        if (isBusy()) return;
        this.connecting = true;
        this.nickname = nickname;
        this.serverPassword = serverPassword;
        // This host:port title holds until onModelChanged sees a server name.
        this.title = host + ":" + port;
        chatPanel.appendSystem("Connecting to " + host + ":" + port
                + (channel != null && !channel.isBlank() ? " (channel \"" + channel + "\")" : "") + " …");
        onStatus("Loading identity…");
        this.host.tabUpdated(this);     // title/status change immediately

        // Identity resolution runs on its own thread. On failure it clears connecting and reports
        // through onError. On success only the identity id and chat note are posted to the event
        // thread, while conn.connect is called on this background thread.
        new Thread(() -> {
            IdentityEntry entry;
            try {
                entry = identities.resolve(settings, identityId);
            } catch (Exception e) {
                // Clearing the flag lets isBusy return false, so the user can retry.
                connecting = false;
                onError("Could not load identity: " + e.getMessage());
                return;
            }
            SwingUtilities.invokeLater(() -> {
                // identityId keeps its previous value, or "", until resolution succeeds.
                this.identityId = entry.getId();
                chatPanel.appendSystem("Using identity \"" + entry.getName() + "\".");
            });
            conn.connect(host, port, nickname, serverPassword, entry.getIdentity(),
                    channel, channelPassword);
        }, "identity-resolve").start();
    }

    void disconnect() {
        // Has no effect while the identity is still loading, because conn is not connected yet.
        if (conn.isConnected()) conn.disconnect();
    }

    void dispose() {
        // Only shuts down the connection's icon service; it does not disconnect.
        conn.getIcons().shutdown();
    }

    /** Blocking disconnect, used when shutting down. */
    void shutdown() {
        if (conn.isConnected()) {
            // Sends "Leaving" as the reason and waits for the disconnect to finish.
            conn.disconnectBlocking("Leaving");
        }
    }

    // ---- user state ----

    void setMicMuted(boolean muted) {
        micMuted = muted;
        conn.setMicMuted(muted);
        chatPanel.appendSystem(muted ? "Microphone muted." : "Microphone active.");
    }

    void setDeafened(boolean deaf) {
        deafened = deaf;
        conn.setDeafened(deaf);
        // Deafening also sets micMuted, but undeafening leaves it set, so the mic flag stays true
        // until setMicMuted(false).
        if (deaf) micMuted = true;   // deafen implies mute
        chatPanel.appendSystem(deaf ? "Speakers muted (deafened)." : "Speakers active.");
    }

    /** Forwarded to the connection; no local state is kept. */
    void setMicrophoneActive(boolean active) {
        conn.setMicrophoneActive(active);
    }

    void setAway(boolean away, String message) {
        this.away = away;
        // A null message keeps the earlier text, so setAway(true, "lunch") followed later by
        // setAway(true, null) sends "lunch" again.
        if (message != null) this.awayMessage = message;
        conn.setAway(away, awayMessage);
        chatPanel.appendSystem(away
                ? (awayMessage.isEmpty() ? "Away." : "Away: " + awayMessage)
                : "No longer away.");
    }

    void setCommander(boolean commander) {
        this.commander = commander;
        conn.setChannelCommander(commander);
    }

    void setNickname(String nickname) {
        if (conn.isConnected()) conn.setNickname(nickname);
    }

    // ---- chat ----

    private void onSendChat(ChatPanel.Target target, int clientId, String text) {
        if (!conn.isConnected()) {
            chatPanel.appendSystem("Not connected.");
            return;
        }
        // Own messages are echoed locally right after sending, labelled with the settings nickname
        // plus " (you)" and our current client id.
        String me = settings.nickname + " (you)";
        int myId = conn.getSelfClientId();
        // Any target other than SERVER or PRIVATE is sent as a channel message.
        switch (target) {
            case SERVER -> {
                conn.sendServerMessage(text);
                chatPanel.appendServerMessage(myId, me, text);
            }
            case PRIVATE -> {
                conn.sendPrivateMessage(clientId, text);
                // The echo is filed under the peer's id, with the name looked up from the model.
                chatPanel.appendPrivateMessage(clientId, peerName(clientId), myId, me, text);
            }
            default -> {
                conn.sendChannelMessage(text);
                chatPanel.appendChannelMessage(myId, me, text);
            }
        }
    }

    private void onClientLink(TsLink.Ref ref, Component source, int x, int y) {
        ClientEntry client = conn.getModel().getClient(ref.id);
        // when the session id no longer matches, re-target by unique id, then by nickname
        if (client == null || !ref.uniqueId.isEmpty() && !ref.uniqueId.equals(client.uniqueId)) {
            ClientEntry match = ref.uniqueId.isEmpty()
                    ? null : conn.getModel().findClientByUniqueId(ref.uniqueId);
            // The nickname search runs only when the link has no unique id or that search found
            // nobody.
            if (match == null && !ref.name.isEmpty()) {
                match = conn.getModel().findClientByName(ref.name);
            }
            // If neither lookup matches, the client is gone, even when its id now names another.
            client = match;
        }
        if (client == null) {
            chatPanel.appendSystem("That client is no longer on the server.");
            return;
        }
        // The second argument tells the menu whether the clicked client is ourselves.
        ClientMenu.build(client, client.id == conn.getSelfClientId(), this).show(source, x, y);
    }

    private void onChannelLink(TsLink.Ref ref, Component source, int x, int y) {
        // Channels are resolved by id only; there is no fallback search as there is for clients.
        ChannelNode channel = conn.getModel().getChannel(ref.id);
        if (channel == null) {
            chatPanel.appendSystem("That channel no longer exists.");
            return;
        }
        ChannelMenu.build(channel, this).show(source, x, y);
    }

    private String peerName(int clientId) {
        ClientEntry c = conn.getModel().getClient(clientId);
        // An unknown id gives a label such as "Client 7".
        return c != null ? c.nickname : "Client " + clientId;
    }

    // ---- ServerTreePanel.Actions ----

    @Override public void joinChannel(int channelId) {
        if (!conn.isConnected()) return;
        ChannelNode channel = conn.getModel().getChannel(channelId);
        // Stays null for a channel without a password or a channel missing from the model, and is
        // sent as null.
        String password = null;
        // A password channel asks once; Cancel joins nothing.
        if (channel != null && channel.hasPassword && (password = JOptionPane.showInputDialog(host,
                "Password for " + channel.name + ":")) == null) return;
        conn.joinChannel(channelId, password);
    }

    @Override public void moveClientToChannel(ClientEntry client, ChannelNode target) {
        if (!conn.isConnected()) return;
        // Our own client is joined through joinChannel instead, so a password channel still asks
        // for its password.
        if (client.id == conn.getSelfClientId()) {
            // you can't move yourself — you join the channel
            joinChannel(target.id);
        } else {
            // Moves of other clients send no channel password.
            conn.moveClient(client.id, target.id, null);
        }
    }

    @Override public void moveChannel(ChannelNode channel, int newParentId, int orderPredecessorId) {
        // Parent and order predecessor ids are passed through unchanged.
        if (conn.isConnected()) conn.moveChannel(channel.id, newParentId, orderPredecessorId);
    }

    @Override public void openPrivateChat(ClientEntry client) {
        // Unlike most actions there is no connection check here.
        chatPanel.openPrivateChat(client.id, client.nickname);
    }

    @Override public void pokeClient(ClientEntry client) {
        // The input box is prefilled with "Poke!"; a cancelled dialog returns null, so nothing is
        // sent.
        String msg = JOptionPane.showInputDialog(host,
                "Poke message for " + client.nickname + ":", "Poke!");
        if (msg != null) conn.poke(client.id, msg);
    }

    @Override public void kickClientFromChannel(ClientEntry client) {
        String reason = kickReason("Kick Client from Channel", client);
        // A null reason, whether from being disconnected or from the prompt, skips the kick.
        if (reason != null) conn.kickFromChannel(client.id, reason);
    }

    @Override public void kickClientFromServer(ClientEntry client) {
        String reason = kickReason("Kick Client from Server", client);
        if (reason != null) conn.kickFromServer(client.id, reason);
    }

    /** Prompts for the kick reason; null when not connected. */
    private String kickReason(String title, ClientEntry client) {
        if (!conn.isConnected()) return null;
        return ReasonDialog.prompt(host, title,
                "Reason for kicking " + client.nickname + ":",
                ReasonDialog.KICK_REASON_LIMIT);
    }

    @Override public void banClient(ClientEntry client) {
        if (!conn.isConnected()) return;
        BanDialog dialog = new BanDialog(host, client.nickname);
        // The ban duration and reason are read right after setVisible returns, and only when the
        // dialog reports confirmation.
        dialog.setVisible(true);
        if (dialog.isConfirmed()) {
            conn.banClient(client.id, dialog.getSeconds(), dialog.getReason());
        }
    }

    @Override public void toggleClientMute(ClientEntry client) {
        // Muting is local playback state; with no playback object the toggle does nothing.
        if (conn.getPlayback() == null) return;
        // The new state is the inverse of the current one, so repeated calls alternate mute and
        // unmute.
        boolean now = !conn.getPlayback().isClientMuted(client.id);
        conn.getPlayback().setClientMuted(client.id, now);
        chatPanel.appendSystem((now ? "Muted " : "Unmuted ") + client.nickname + ".");
    }

    @Override public void showConnectionInfo(ClientEntry client) {
        if (!conn.isConnected()) return;
        new ConnectionInfoDialog(host, conn, client.id, client.nickname).setVisible(true);
    }

    @Override public void moveClientToOwnChannel(ClientEntry client) {
        // Disconnected, or the client is ourselves: nothing is moved.
        if (!conn.isConnected() || client.id == conn.getSelfClientId()) return;
        ClientEntry self = conn.getModel().getClient(conn.getSelfClientId());
        // The client goes to our own current channel; if we are missing from the model, nothing
        // happens.
        if (self != null) conn.moveClient(client.id, self.channelId, null);
    }

    @Override public void setChannelSubscribed(ChannelNode channel, boolean family, boolean subscribed) {
        if (conn.isConnected()) conn.setChannelsSubscribed(channel.familyIds(family), subscribed);
    }

    @Override public void browseFiles(ChannelNode channel) {
        // Guarded by canTransferFiles rather than isConnected.
        if (!conn.canTransferFiles()) return;
        new FileBrowserDialog(host, conn, channel).setVisible(true);
    }

    @Override public boolean isClientLocallyMuted(int clientId) {
        // False when there is no playback object.
        return conn.getPlayback() != null && conn.getPlayback().isClientMuted(clientId);
    }

    @Override public void onSelectionChanged(Object userObject) {
        currentSelection = userObject;
        // The info panel is redrawn before the connection check, so it changes even while
        // disconnected.
        renderInfo();
        if (!conn.isConnected()) return;
        if (userObject instanceof ChannelNode ch) {
            // A channel description is requested only until it is loaded, but client info is
            // requested again on every client selection.
            if (!ch.descriptionLoaded) conn.requestChannelInfo(ch.id);
        } else if (userObject instanceof ClientEntry) {
            conn.requestClientInfo(((ClientEntry) userObject).id);
        }
    }

    private void renderInfo() {
        Object sel = currentSelection;
        if (sel instanceof ChannelNode) {
            infoPanel.showChannel((ChannelNode) sel);
        } else if (sel instanceof ClientEntry) {
            infoPanel.showClient((ClientEntry) sel, conn.getModel(), conn.getIcons());
        } else {
            infoPanel.clear();
        }
    }

    // ---- ConnectionListener ----

    @Override public void onStatus(String text) {
        // status is written on the event thread before the host reads it for the tab header.
        SwingUtilities.invokeLater(() -> {
            status = text;
            host.tabUpdated(this);
        });
    }

    @Override public void onConnected() {
        SwingUtilities.invokeLater(() -> {
            connecting = false;
            treePanel.setSelfClientId(conn.getSelfClientId());
            // Resets the user flags for the new session; the connection's own mute or away state
            // is not touched here.
            micMuted = false;
            deafened = false;
            away = false;
            awayMessage = "";
            commander = false;
            chatPanel.setInputEnabled(true);
            chatPanel.appendSystem("Connected.");
            host.tabConnected(this);
        });
    }

    @Override public void onDisconnected(String reason) {
        SwingUtilities.invokeLater(() -> {
            connecting = false;
            // Clears the model, selection, info panel and private chats, but leaves the title and
            // user flags unchanged.
            conn.getModel().clear();
            treePanel.showDisconnected();
            currentSelection = null;
            infoPanel.clear();
            chatPanel.setInputEnabled(false);
            chatPanel.closePrivateChats();
            // A non-empty reason gives "Disconnected: <reason>"; a null or empty one gives
            // "Disconnected.".
            chatPanel.appendSystem("Disconnected" + (reason != null && !reason.isEmpty() ? ": " + reason : "."));
            host.tabDisconnected(this);
        });
    }

    @Override public void onModelChanged() {
        SwingUtilities.invokeLater(() -> {
            treePanel.rebuild();
            renderInfo();          // model changes can affect the info panel
            // the server's advertised name becomes the tab title
            String name = conn.getModel().getServerName();
            // The title changes only while connected, to a non-blank name that differs from the
            // current title, so repeated model updates do not re-notify the host.
            if (conn.isConnected() && name != null && !name.isBlank() && !name.equals(title)) {
                title = name;
                host.tabUpdated(this);
            }
        });
    }

    @Override public void onInfoUpdated() {
        // Only the info panel is redrawn; the tree is not rebuilt.
        SwingUtilities.invokeLater(this::renderInfo);
    }

    @Override public void onIconsUpdated() {
        SwingUtilities.invokeLater(() -> {
            // New icons can change row heights, so the tree re-measures its rows.
            treePanel.refreshRowSizes();
            renderInfo();     // newly arrived icons show up in the info panel
        });
    }

    @Override public void onChat(ChatScope scope, int fromClientId, String fromName, String message) {
        switch (scope) {
            // For incoming private messages the sender is both the peer and the author, so the
            // conversation is filed under the sender's id.
            case PRIVATE -> chatPanel.appendPrivateMessage(fromClientId, fromName, fromClientId, fromName, message);
            case SERVER -> chatPanel.appendServerMessage(fromClientId, fromName, message);
            default -> chatPanel.appendChannelMessage(fromClientId, fromName, message);
        }
    }

    @Override public void onTalkStateChanged(int clientId, boolean talking) {
        // Arguments are ignored; every row is re-measured, since a talking name is drawn bold.
        SwingUtilities.invokeLater(treePanel::refreshRowSizes);
    }

    @Override public void onError(String message) {
        SwingUtilities.invokeLater(() -> {
            chatPanel.appendSystem("Error: " + message);
            // The error replaces the status, so the tab tooltip shows it.
            status = message;
            host.tabUpdated(this);
        });
    }

    @Override public void onPoke(String fromName, String message) {
        SwingUtilities.invokeLater(() -> {
            chatPanel.appendSystem("You were poked by " + fromName + ": " + message);
            // The tab is brought forward before the message dialog opens.
            host.selectTab(this);
            JOptionPane.showMessageDialog(host,
                    fromName + " poked you:\n\n" + message, "Poke", JOptionPane.INFORMATION_MESSAGE);
        });
    }
}
