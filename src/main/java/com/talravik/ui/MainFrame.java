/*
 * Builds the main window of a multi-server voice client, with menus, a toolbar, a pane of server
 * tabs and a status bar, and sends each user action to the selected tab. Two tab references drive
 * everything: selected decides what the toolbar and status line show, and micTab names the one tab
 * that holds the shared microphone. The tab callbacks and closeTab call assignMicrophoneIfFree, so
 * the microphone moves to a connected tab whenever its holder leaves. Hand-overs run in order on
 * one background thread, and push-to-talk acts on micTab through a global key dispatcher. shutdown
 * is guarded so the close button, the Quit item and the JVM hook tear things down only once.
 */
package com.talravik.ui;

import com.talravik.audio.AudioBackend;
import com.talravik.audio.desktop.DesktopAudioBackend;
import com.talravik.config.AwayMessages;
import com.talravik.config.Bookmark;
import com.talravik.config.Bookmarks;
import com.talravik.config.IdentityStore;
import com.talravik.config.Settings;
import com.talravik.sound.SoundNotifier;
import com.talravik.sound.SoundPlayer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/** The main window. Each server connection is an independent {@link ServerTab} shown as a
 * tab in a top pane; the tabs share the audio hardware, with at most one live microphone
 * that is held by a single tab at a time. */
public final class MainFrame extends JFrame implements ServerTabPane.Listener {

    /**
     * One shared, mutable settings object: startConnection and changeNickname write fields into it
     * and save it, and push-to-talk reads it on every key event.
     */
    private final Settings settings;
    /**
     * Loaded during field initialisation, before the constructor body runs, so the startup
     * bookmarks are available when the constructor reaches the auto-connect step.
     */
    private final Bookmarks bookmarks = Bookmarks.load();
    private final AwayMessages awayMessages = AwayMessages.load();
    private final IdentityStore identities;
    /**
     * A single audio backend that every tab and the notification sound player share.
     */
    private final AudioBackend audio = new DesktopAudioBackend();
    private final SoundNotifier sounds;
    /**
     * Created by the backend in the constructor and handed to the notifier, so notification sounds
     * play through it; it is shut down after the tabs.
     */
    private final SoundPlayer soundPlayer;

    /**
     * Holds tabs in creation order. That order decides which tab gets the selection after a close
     * (index 0) and which connected tab receives a free microphone (the first one).
     */
    private final List<ServerTab> tabs = new ArrayList<>();
    private final ServerTabPane tabPane = new ServerTabPane(this);
    /**
     * Null until the constructor selects the first tab, so every toolbar and menu handler checks
     * it for null before using it.
     */
    private ServerTab selected;
    /**
     * Changed on the EDT as soon as a hand-over is queued, so the UI and push-to-talk follow the
     * new holder before the background hand-over has finished.
     */
    private ServerTab micTab;
    /** Runs the microphone hand-overs one at a time, in the order they were made. */
    private final ExecutorService micHandover = Executors.newSingleThreadExecutor(r -> new Thread(r, "mic-handover"));

    /**
     * These menu references are reassigned each time buildMenuBar runs again from rebuildIcons, so
     * listeners and updateToolbar always reach the current items.
     */
    private JMenu bookmarksMenu;
    private JCheckBoxMenuItem awayItem;
    private JMenuItem awayStatusItem;
    private JCheckBoxMenuItem commanderItem;
    private Timer statusTimer;

    private final JLabel statusLabel = new JLabel("Not connected");
    private final JLabel codecLabel = new JLabel();

    private JToolBar toolbar;
    private JButton connectButton, disconnectButton;
    private JToggleButton activeButton;
    private JToggleButton micButton, speakerButton;
    private DropDownToggleButton awayButton;

    /**
     * Swallows auto-repeat: while the key is held, repeated KEY_PRESSED events do not call
     * setPushToTalk(true) again.
     */
    private boolean pttPressed;
    /**
     * compareAndSet lets the body of shutdown run at most once, even when the EDT and the hook
     * thread both call it.
     */
    private final AtomicBoolean shuttingDown = new AtomicBoolean(false);
    /**
     * Stored in a field so shutdown can unregister this same Thread object.
     */
    private final Thread shutdownHook = new Thread(this::shutdown, "ts3j-shutdown");

    public MainFrame(Settings settings) {
        super("TS3J — TeamSpeak 3 Java Client");
        this.settings = settings;
        // Identities are loaded with the settings and handed to every tab, dialog and bookmark
        // action.
        this.identities = IdentityStore.load(settings);
        this.sounds = new SoundNotifier(settings);
        this.soundPlayer = audio.createSoundPlayer(settings);
        // The notifier has no player until this call, so it must come before any tab that could
        // trigger a sound exists.
        this.sounds.setPlayer(soundPlayer);

        setIconImage(Icons.app().getImage());
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);  // the window listener closes the tabs
        addWindowListener(new WindowAdapter() {
            // shutdown removes the hook before System.exit starts the shutdown sequence, and the
            // shuttingDown flag covers the case where the hook runs anyway.
            @Override public void windowClosing(WindowEvent e) { shutdown(); System.exit(0); }
        });

        // Clean teardown also when the JVM exits without the window being closed:
        Runtime.getRuntime().addShutdownHook(shutdownHook);

        setMinimumSize(new Dimension(720, 480));
        // The menu bar and toolbar must be built before newTab runs, because selectTab calls
        // updateToolbar, which reads these buttons and menu items.
        setJMenuBar(buildMenuBar());
        toolbar = buildToolbar();
        add(toolbar, BorderLayout.NORTH);
        // The theme listener may fire off the EDT, so the rebuild is posted to the EDT.
        IconTheme.get().addListener(() -> SwingUtilities.invokeLater(this::rebuildIcons));
        add(tabPane, BorderLayout.CENTER);
        add(buildStatusBar(), BorderLayout.SOUTH);

        // The backend description also appears at the end of the About dialog, which reads it from
        // this label.
        codecLabel.setText(audio.description());

        ServerTab first = newTab();                  // a ready-to-use disconnected tab
        // Selecting the tab sets selected and syncs the toolbar and status line to a disconnected
        // state.
        selectTab(first);
        first.chat().appendSystem("Welcome to the TS3J Swing client.");
        first.chat().appendSystem("Use Connections → Connect to join a server.");

        // The dispatcher reads micTab and the settings on each key event, so it can be installed
        // once and still follow later hand-overs and option changes.
        installPushToTalk();

        // Periodic ping / user-count readout for the visible tab.
        statusTimer = new Timer(3000, e -> updateConnectionStatus());
        // A Swing Timer fires on the EDT, so updateConnectionStatus can touch the label directly.
        statusTimer.start();

        setSize(880, 560);
        setLocationRelativeTo(null);

        // Auto-connect to flagged bookmarks (on the EDT once the window is up).
        List<Bookmark> startup = bookmarks.startupBookmarks();
        // Each startup bookmark goes through startConnection, and tabForNewConnection decides
        // whether it reuses the selected tab or opens a new one.
        if (!startup.isEmpty()) {
            SwingUtilities.invokeLater(() -> {
                for (Bookmark b : startup) connectToBookmark(b);
            });
        }
    }

    // ----- menu & toolbar -------------------------------------------------

    private JMenuBar buildMenuBar() {
        // rebuildIcons calls this again, so it must reassign every field it stores rather than
        // assume it runs only once.
        JMenuBar bar = new JMenuBar();

        JMenu connections = new JMenu("Connections");
        JMenuItem connect = new JMenuItem("Connect…", Icons.of("CONNECT"));
        connect.setAccelerator(KeyStroke.getKeyStroke("control S"));
        connect.addActionListener(e -> showConnectDialog());
        JMenuItem disconnect = new JMenuItem("Disconnect", Icons.of("DISCONNECT"));
        disconnect.addActionListener(e -> doDisconnect());
        JMenuItem closeTab = new JMenuItem("Close tab", Icons.of("CLOSE_BUTTON"));
        closeTab.setAccelerator(KeyStroke.getKeyStroke("control W"));
        // closeTab returns immediately when selected is null.
        closeTab.addActionListener(e -> closeTab(selected));
        JMenuItem quit = new JMenuItem("Quit", Icons.of("QUIT"));
        quit.addActionListener(e -> { shutdown(); System.exit(0); });
        connections.add(connect); connections.add(disconnect); connections.add(closeTab);
        connections.addSeparator(); connections.add(quit);

        bookmarksMenu = new JMenu("Bookmarks");
        rebuildBookmarksMenu();

        JMenu self = new JMenu("Self");
        JMenuItem mute = new JMenuItem("Toggle microphone", Icons.of("CAPTURE"));
        // Clicking the toolbar button runs the same listener as the toolbar, so the tab state and
        // the icon change together. micButton is read when the item fires, so a rebuilt toolbar is
        // still reached.
        mute.addActionListener(e -> micButton.doClick());
        JMenuItem deaf = new JMenuItem("Toggle speakers", Icons.of("PLAYBACK"));
        deaf.addActionListener(e -> speakerButton.doClick());
        awayItem = new JCheckBoxMenuItem("Away", Icons.of("AWAY"), false);
        awayItem.addActionListener(e -> toggleAway());
        awayStatusItem = new JMenuItem("Set away status…", Icons.of("EDIT"));
        awayStatusItem.addActionListener(e -> setAwayStatus());
        commanderItem = new JCheckBoxMenuItem("Channel commander", Icons.of("CHANNEL_COMMANDER"), false);
        // Sends the check-box state straight to the tab. The toolbar re-reads isCommander on its
        // next updateToolbar call.
        commanderItem.addActionListener(e -> { if (selected != null) selected.setCommander(commanderItem.isSelected()); });
        JMenuItem nick = new JMenuItem("Change nickname…", Icons.of("CHANGE_NICKNAME"));
        nick.addActionListener(e -> changeNickname());
        self.add(mute); self.add(deaf); self.addSeparator();
        self.add(awayItem); self.add(awayStatusItem); self.add(commanderItem);
        self.addSeparator(); self.add(nick);

        JMenu tools = new JMenu("Tools");
        JMenuItem identitiesItem = new JMenuItem("Identities…", Icons.of("IDENTITY_MANAGER"));
        identitiesItem.addActionListener(e -> showIdentities());
        JMenuItem options = new JMenuItem("Options…", Icons.of("SETTINGS"));
        options.addActionListener(e -> showSettings());
        tools.add(identitiesItem); tools.addSeparator(); tools.add(options);

        JMenu help = new JMenu("Help");
        JMenuItem about = new JMenuItem("About", Icons.of("ABOUT"));
        about.addActionListener(e -> showAbout());
        help.add(about);

        bar.add(connections); bar.add(bookmarksMenu); bar.add(self); bar.add(tools); bar.add(help);
        return bar;
    }

    private void rebuildBookmarksMenu() {
        // Clears and refills the menu. BookmarksDialog receives this method as a callback, so
        // edits made there show up without reopening the window.
        bookmarksMenu.removeAll();
        for (Bookmark b : bookmarks.all()) {
            JMenuItem item = new JMenuItem(b.displayName(), Icons.of("SERVER_GREEN"));
            item.addActionListener(e -> connectToBookmark(b));
            bookmarksMenu.add(item);
        }
        // The separator is added only when at least one bookmark item sits above the fixed
        // entries.
        if (!bookmarks.all().isEmpty()) bookmarksMenu.addSeparator();
        JMenuItem addCurrent = new JMenuItem("Add current server…", Icons.of("BOOKMARK_ADD"));
        addCurrent.addActionListener(e -> addCurrentServerBookmark());
        JMenuItem manage = new JMenuItem("Manage bookmarks…", Icons.of("BOOKMARK_MANAGER"));
        // The dialog gets connectToBookmark, so a bookmark started from the manager follows the
        // same tab and microphone rules as the menu items.
        manage.addActionListener(e -> new BookmarksDialog(this, bookmarks, identities, this::connectToBookmark,
                this::rebuildBookmarksMenu).setVisible(true));
        bookmarksMenu.add(addCurrent);
        bookmarksMenu.add(manage);
    }

    private JToolBar buildToolbar() {
        JToolBar tb = new JToolBar();
        tb.setFloatable(false);
        tb.setBackground(Theme.TOOLBAR_BG);
        tb.setBorder(BorderFactory.createEmptyBorder(4, 6, 4, 6));

        connectButton = new JButton(Icons.connect());
        connectButton.setToolTipText("Connect to a server");
        connectButton.addActionListener(e -> showConnectDialog());

        disconnectButton = new JButton(Icons.disconnect());
        disconnectButton.setToolTipText("Disconnect");
        disconnectButton.addActionListener(e -> doDisconnect());

        activeButton = new JToggleButton(Icons.micActive());
        activeButton.setToolTipText("Speak on this server (moves the microphone to this tab)");
        // Only a connected selected tab can claim the microphone. updateToolbar then resets the
        // toggle to selected == micTab, so clicking on a disconnected tab leaves the button
        // unselected.
        activeButton.addActionListener(e -> {
            if (selected != null && selected.isConnected()) setMicTab(selected);
            updateToolbar();
        });

        micButton = new JToggleButton(Icons.mic());
        micButton.setToolTipText("Mute / unmute microphone on this server");
        // The button has already flipped when this listener runs, so isSelected is the new muted
        // state. updateToolbar then swaps in the matching icon.
        micButton.addActionListener(e -> {
            if (selected == null) return;
            selected.setMicMuted(micButton.isSelected());
            updateToolbar();
        });

        speakerButton = new JToggleButton(Icons.speaker());
        speakerButton.setToolTipText("Deafen / undeafen (mute speakers) on this server");
        speakerButton.addActionListener(e -> {
            if (selected == null) return;
            selected.setDeafened(speakerButton.isSelected());
            updateToolbar();
        });

        // The menu comes from buildAwayMenu, which builds it from the current tab and preset state
        // each time it is called.
        awayButton = new DropDownToggleButton(Icons.away(),
                "Away on this server (the arrow offers the global actions and presets)", this::buildAwayMenu);
        awayButton.addActionListener(e -> {
            if (selected == null) return;
            // The toggle sets away on the selected tab only, with an empty message. Messages and
            // the global actions live in the dropdown.
            selected.setAway(awayButton.isSelected(), "");
            updateToolbar();
        });

        JButton settingsButton = new JButton(Icons.settings());
        settingsButton.setToolTipText("Options");
        settingsButton.addActionListener(e -> showSettings());

        tb.add(connectButton); tb.add(disconnectButton); tb.addSeparator();
        tb.add(activeButton); tb.add(micButton); tb.add(speakerButton); tb.add(awayButton);
        tb.addSeparator(); tb.add(settingsButton);
        // Glue pushes any later components to the right edge.
        tb.add(Box.createHorizontalGlue());
        return tb;
    }

    /** Re-applies the freshly recolored icons to the window, its menu bar and its toolbar. */
    private void rebuildIcons() {
        // buildMenuBar and buildToolbar create fresh components, so the recoloured icons are
        // picked up by rebuilding instead of updating each item.
        setIconImage(Icons.app().getImage());
        setJMenuBar(buildMenuBar());
        // The old toolbar is removed first, so only the new one remains in the NORTH slot.
        remove(toolbar);
        toolbar = buildToolbar();
        add(toolbar, BorderLayout.NORTH);
        // New buttons start unselected and enabled, so updateToolbar must re-sync them with the
        // selected tab.
        updateToolbar();
        refreshTabs();
        // The component tree changed, so layout and painting are forced again.
        revalidate();
        repaint();
    }

    private JPanel buildStatusBar() {
        // The connection status sits on the left and the audio backend description on the right.
        JPanel bar = new JPanel(new BorderLayout());
        bar.setBackground(Theme.STATUS_BG);
        bar.setBorder(BorderFactory.createEmptyBorder(3, 8, 3, 8));
        statusLabel.setFont(Theme.UI_FONT);
        codecLabel.setFont(Theme.UI_FONT);
        codecLabel.setForeground(Theme.CHAT_SYSTEM);
        bar.add(statusLabel, BorderLayout.WEST);
        bar.add(codecLabel, BorderLayout.EAST);
        return bar;
    }

    // ----- server tabs ----------------------------------------------------

    /** Creates a new empty server tab and appends it to the pane; returned unselected. */
    private ServerTab newTab() {
        // Each tab gets this frame as its callback owner, plus the shared settings, identities,
        // audio backend and notifier.
        ServerTab tab = new ServerTab(this, settings, identities, audio, sounds);
        tabs.add(tab);
        tabPane.addTab(tab);
        // The pane is refreshed after the new tab is added so it shows the current microphone
        // holder.
        refreshTabs();
        return tab;
    }

    /** The tab a fresh connection should use: the selected tab if it is idle and can host
     * a new server, otherwise a freshly created tab. */
    private ServerTab tabForNewConnection() {
        // Example: with one idle disconnected tab selected, that tab is reused. If it is busy, a
        // second tab is created, selected and used instead.
        if (selected == null || selected.isBusy()) {
            ServerTab tab = newTab();
            selectTab(tab);
            return tab;
        }
        return selected;
    }

    @Override public void selectTab(ServerTab tab) {
        // Ignores tabs that are no longer in the list, such as one closed while a callback was
        // pending.
        if (tab == null || !tabs.contains(tab)) return;
        selected = tab;
        tabPane.setSelected(tab);
        // The pane, toolbar and status line are refreshed together so they all show the newly
        // selected tab.
        refreshTabs();
        updateToolbar();
        updateStatusLabel();
    }

    @Override public void closeTab(ServerTab tab) {
        if (tab == null) return;
        tab.disconnect();                                    // hang up first
        if (tabs.size() == 1) return;                        // always keep one tab open
        // List removal comes first, so any later callback from this tab fails the tabs.contains
        // checks.
        tabs.remove(tab);
        tab.dispose();
        tabPane.removeTab(tab);
        // The reference is simply dropped. No hand-over is queued to release the closed tab, so
        // assignMicrophoneIfFree below starts from an empty holder.
        if (micTab == tab) micTab = null;
        if (selected == tab) {
            selected = null;
            // The first remaining tab becomes selected when the closed tab was the selected one.
            selectTab(tabs.get(0));
        } else {
            // Re-selecting the same tab refreshes the pane and toolbar after the removal.
            selectTab(selected);
        }
        assignMicrophoneIfFree();                            // the microphone follows a remaining connection
    }

    /** Hands the single microphone from the tab that held it to {@code tab} (or {@code
     * null}): the previous tab releases it before the new one takes it. The actual
     * hand-over runs on a background thread, after the hand-overs made before it. */
    private void setMicTab(ServerTab tab) {
        // Asking for the current holder does nothing, so repeated claims add no work to the queue.
        if (micTab == tab) return;
        ServerTab previous = micTab;
        // The field is switched at once so refreshTabs and updateToolbar show the new holder
        // straight away.
        micTab = tab;
        refreshTabs();
        updateToolbar();
        // previous and tab are captured now. The single thread runs the tasks in order, so
        // switching A→B then B→C releases A, opens B, releases B and opens C.
        micHandover.execute(() -> {
            if (previous != null) previous.setMicrophoneActive(false);
            if (tab != null) tab.setMicrophoneActive(true);
        });
    }

    /** Gives the microphone to the first connected tab if it is currently unassigned. */
    private void assignMicrophoneIfFree() {
        // Keeps the holder while it is still in the list and connected.
        if (micTab != null && tabs.contains(micTab) && micTab.isConnected()) return;
        // A stale holder stays in micTab, so the hand-over below releases it before the claim and
        // it does not open the microphone as well once it is connected again.
        if (!tabs.contains(micTab)) micTab = null;
        // Example: holder B is disconnected and A is the first connected tab, so setMicTab(A)
        // releases B and then opens A.
        for (ServerTab t : tabs) {
            if (t.isConnected()) { setMicTab(t); return; }
        }
        // This is reached only when no tab is connected: the stale holder is released.
        setMicTab(null);
    }

    private void refreshTabs() {
        // The pane receives micTab so it can mark which tab holds the microphone.
        tabPane.refresh(micTab);
    }

    // ----- tab callbacks --------------------------------------------------

    void tabUpdated(ServerTab tab) {
        if (!tabs.contains(tab)) return;             // closed meanwhile
        refreshTabs();
        // Only the selected tab's changes reach the toolbar and status line. Other tabs just
        // refresh the pane.
        if (tab == selected) {
            updateToolbar();
            updateStatusLabel();
        }
    }

    void tabConnected(ServerTab tab) {
        if (!tabs.contains(tab)) return;
        // Runs before tabUpdated, so the toolbar refresh already reflects any new microphone
        // holder.
        assignMicrophoneIfFree();
        tabUpdated(tab);
    }

    void tabDisconnected(ServerTab tab) {
        if (!tabs.contains(tab)) return;
        // A holder that lost its connection is released by the hand-over.
        assignMicrophoneIfFree();                    // hand the microphone to another connection
        tabUpdated(tab);
    }

    /** Push-to-talk: marks the shared microphone transmitting on its connection while the
     * configured key is held. */
    private void installPushToTalk() {
        // A KeyEventDispatcher sees every key event in the application before the focused
        // component does.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(new KeyEventDispatcher() {
            @Override public boolean dispatchKeyEvent(KeyEvent e) {
                // Checked on every event, so a change of input mode in the options takes effect
                // without reinstalling.
                if (settings.inputMode != Settings.InputMode.PUSH_TO_TALK) return false;
                ServerTab tab = micTab;
                // A null holder, a disconnected holder and a connection without a microphone are
                // all skipped.
                if (tab == null || !tab.isConnected() || tab.connection().getMicrophone() == null) return false;
                if (e.getKeyCode() != settings.pushToTalkKey) return false;
                // Example: holding the key sends several KEY_PRESSED events, but only the first
                // calls setPushToTalk(true), because pttPressed is then true.
                if (e.getID() == KeyEvent.KEY_PRESSED && !pttPressed) {
                    pttPressed = true;
                    tab.connection().getMicrophone().setPushToTalk(true);
                } else if (e.getID() == KeyEvent.KEY_RELEASED) {
                    pttPressed = false;
                    tab.connection().getMicrophone().setPushToTalk(false);
                }
                // Returning false lets the event continue to the focused component, so the key
                // still works for typing.
                return false;
            }
        });
    }

    // ----- actions --------------------------------------------------------

    private void showConnectDialog() {
        ConnectDialog dlg = new ConnectDialog(this, settings, identities);
        dlg.setVisible(true);
        // The result is read after setVisible returns, and a cancelled dialog changes nothing.
        if (!dlg.isConfirmed()) return;
        // Manual connections join no particular channel, so the channel and channel password are
        // empty.
        startConnection(dlg.getAddress(), dlg.getPort(), dlg.getNickname(), dlg.getPassword(), dlg.getIdentityId(),
                "", "");
    }

    private void startConnection(String address, int port, String nickname, String password, String identityId,
                                 String channel, String channelPassword) {
        // Address and port are saved joined by a colon, along with the nickname and password,
        // before any tab is touched.
        settings.lastAddress = address + ":" + port;
        settings.nickname = nickname;
        settings.serverPassword = password;
        settings.save();
        ServerTab tab = tabForNewConnection();
        if (micTab == null) setMicTab(tab);          // no microphone to wait for: claim it right away
        // The tab receives everything it needs to connect. This frame learns the outcome only
        // through tabConnected or tabDisconnected.
        tab.connect(address, port, nickname, password, identityId, channel, channelPassword);
    }

    private void connectToBookmark(Bookmark b) {
        // The bookmark's nickname wins unless it is null or blank, in which case the global
        // nickname is used.
        String nick = (b.nickname != null && !b.nickname.isBlank()) ? b.nickname : settings.nickname;
        startConnection(b.address, b.port, nick, b.password, b.identityId, b.channel, b.channelPassword);
    }

    /** Bookmark the server behind the selected tab, optionally remembering the channel the
     * tab is sitting in. */
    private void addCurrentServerBookmark() {
        // Only a connected selected tab has an address and channel worth saving.
        if (selected == null || !selected.isConnected()) {
            JOptionPane.showMessageDialog(this, "Connect to a server first.",
                    "Add bookmark", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        String addr = selected.address();
        int port = selected.port();
        String channelPath = selected.currentChannelPath();
        JTextField labelField = new JTextField(selected.title());
        // The check box starts checked whenever there is a channel path to join.
        JCheckBox joinChannel = new JCheckBox("Join \"" + channelPath + "\" on connect", !channelPath.isEmpty());
        JPanel form = new JPanel(new GridLayout(0, 1, 0, 2));
        form.add(new JLabel("Bookmark label:")); form.add(labelField);
        // With no channel path the box is never shown and stays unchecked, so the bookmark gets no
        // channel.
        if (!channelPath.isEmpty()) form.add(joinChannel);
        // Cancel or closing the dialog leaves the bookmarks untouched.
        if (JOptionPane.showConfirmDialog(this, form, "Add bookmark", JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) return;
        // Nickname and password are the ones this tab connected with, not the latest connection's.
        Bookmark bookmark = new Bookmark(labelField.getText().trim(), addr, port, selected.nickname(),
                selected.serverPassword());
        // The identity is the selected tab's own identity, read from it like the nickname and
        // password.
        bookmark.identityId = selected.identityId();
        if (joinChannel.isSelected()) bookmark.channel = channelPath;
        bookmarks.add(bookmark);
        // Saved before the menu is rebuilt, so the new menu item and the stored list match.
        bookmarks.save();
        rebuildBookmarksMenu();
    }

    /** The dropdown shown by the toolbar away button: the global actions, then the saved
     * away-message presets. */
    private JPopupMenu buildAwayMenu() {
        // Built fresh on each call, so the connection and away state are current when the menu
        // opens.
        JPopupMenu menu = new JPopupMenu();
        boolean anyConnected = tabs.stream().anyMatch(ServerTab::isConnected);

        // Starts checked only if isGloballyAway holds at build time.
        JCheckBoxMenuItem globally = new JCheckBoxMenuItem("Set Globally Away", Icons.of("AWAY"), isGloballyAway());
        globally.setEnabled(anyConnected);
        // The global toggle passes a null message, while the per-tab toggle passes an empty
        // string.
        globally.addActionListener(e -> setAwayEverywhere(globally.isSelected(), null));
        JMenuItem globalStatus = new JMenuItem("Set Globally Away Status…", Icons.of("EDIT"));
        globalStatus.setEnabled(anyConnected);
        globalStatus.addActionListener(e -> {
            // Pre-filled from currentAwayMessage. A cancelled dialog returns null and nothing is
            // applied.
            String message = askAwayMessage(currentAwayMessage());
            if (message != null) setAwayEverywhere(true, message);
        });
        menu.add(globally);
        menu.add(globalStatus);
        menu.addSeparator();

        // Each preset sets every connected tab away with that preset's text.
        for (String preset : awayMessages.all()) {
            JMenuItem presetItem = new JMenuItem(preset);
            presetItem.setEnabled(anyConnected);
            presetItem.addActionListener(e -> setAwayEverywhere(true, preset));
            menu.add(presetItem);
        }
        if (!awayMessages.all().isEmpty()) menu.addSeparator();
        JMenuItem manage = new JMenuItem("Manage away messages…", Icons.of("EDIT"));
        // Managing presets stays enabled with no connection, since it only edits the stored list.
        manage.addActionListener(e -> new AwayMessagesDialog(this, awayMessages, null).setVisible(true));
        menu.add(manage);
        return menu;
    }

    private void toggleAway() {
        if (selected == null) return;
        // The menu item flips before this runs, so isSelected is the requested state.
        selected.setAway(awayItem.isSelected(), "");
        updateToolbar();
    }

    private void setAwayStatus() {
        if (selected == null) return;
        // Pre-filled with the tab's current message. null means the dialog was cancelled.
        String message = askAwayMessage(selected.awayMessage());
        if (message == null) return;
        selected.setAway(true, message);
        updateToolbar();
    }

    /** Applies an away state (and message) to every connected tab. */
    private void setAwayEverywhere(boolean away, String message) {
        // Disconnected tabs are skipped, and their away state is left as it was.
        for (ServerTab tab : tabs) {
            if (tab.isConnected()) tab.setAway(away, message);
        }
        updateToolbar();
    }

    /** Whether there is a connected tab and every connected tab is away. */
    private boolean isGloballyAway() {
        // Example: with no connected tab the result is false. With two connected tabs and only one
        // away, the loop returns false at the tab that is not away.
        boolean any = false;
        for (ServerTab tab : tabs) {
            if (!tab.isConnected()) continue;
            any = true;
            if (!tab.isAway()) return false;
        }
        return any;
    }

    /** The selected tab's away message, else that of the first connected tab that has one,
     * for pre-filling the status dialog. */
    private String currentAwayMessage() {
        // The selected tab's message is used even if that tab is disconnected. Otherwise the first
        // connected tab with a message is used.
        if (selected != null && !selected.awayMessage().isEmpty()) return selected.awayMessage();
        for (ServerTab tab : tabs) {
            if (tab.isConnected() && !tab.awayMessage().isEmpty()) return tab.awayMessage();
        }
        return "";
    }

    /** Asks for an away message; returns null if the dialog was cancelled. */
    private String askAwayMessage(String initial) {
        // With null selection values the dialog shows a text field, so any non-null result is the
        // typed String.
        return (String) JOptionPane.showInputDialog(this, "Away message (optional):", "Away status",
                JOptionPane.PLAIN_MESSAGE, Icons.of("AWAY"), null, initial);
    }

    private void doDisconnect() {
        // Only the selected tab is disconnected. Other tabs keep their connections.
        if (selected != null) selected.disconnect();
    }

    private void shutdown() {
        if (!shuttingDown.compareAndSet(false, true)) return;   // the hook may run after an explicit close
        // The timer is stopped first so no status update runs while tabs are shutting down.
        if (statusTimer != null) statusTimer.stop();
        try {
            // Unregisters the hook so System.exit after an explicit close does not start a second
            // teardown thread.
            Runtime.getRuntime().removeShutdownHook(shutdownHook);
        } catch (IllegalStateException ignored) {
            // JVM is already shutting down — the hook is unwinding us
        }
        // Iterates over a copy, so the loop is unaffected if the list changes while tabs shut
        // down.
        for (ServerTab tab : new ArrayList<>(tabs)) tab.shutdown();
        // The shared player is shut down only after every tab has finished with it.
        soundPlayer.shutdown();
    }

    private void showIdentities() {
        // The dialog gets the bookmarks too, so it can work with identities that bookmarks refer
        // to.
        new IdentitiesDialog(this, identities, settings, bookmarks, null).setVisible(true);
    }

    private void showSettings() {
        // Passes the holder's microphone and the selected tab's playback, or null where no such
        // tab exists, plus a callback that pushes output changes everywhere.
        SettingsDialog dlg = new SettingsDialog(this, settings,
                micTab == null ? null : micTab.connection().getMicrophone(),
                selected == null ? null : selected.connection().getPlayback(),
                sounds, this::applyOutputSettingsToAllTabs);
        dlg.setVisible(true);
    }

    /** Pushes the output device and master volume to every connection. The shared
     * notification player follows the new device as well. */
    private void applyOutputSettingsToAllTabs() {
        // The notification player switches device first, then each connection gets the same volume
        // and device.
        soundPlayer.setOutputDevice(settings.outputDevice);
        for (ServerTab tab : tabs) {
            // Tabs whose connection has no playback object are skipped.
            if (tab.connection().getPlayback() == null) continue;
            tab.connection().getPlayback().setMasterVolume(settings.outputVolume);
            tab.connection().getPlayback().setOutputDevice(settings.outputDevice);
        }
    }

    private void changeNickname() {
        // Pre-filled with the saved nickname. null means cancel.
        String n = JOptionPane.showInputDialog(this, "New nickname:", settings.nickname);
        // A blank or whitespace-only entry is ignored. Otherwise the trimmed name is saved.
        if (n != null && !n.trim().isEmpty()) {
            settings.nickname = n.trim();
            settings.save();
            // Every tab gets the new name, connected or not.
            for (ServerTab tab : tabs) tab.setNickname(settings.nickname);
        }
    }

    private void showAbout() {
        // The description ends with the codec label text that the constructor filled in.
        JOptionPane.showMessageDialog(this,
                "TS3J Swing Client\n\n"
                        + "An open-source TeamSpeak 3 desktop client built on the ts3j\n"
                        + "reverse-engineered protocol library, with native Opus voice,\n"
                        + "voice-activation detection and push-to-talk.\n\n" + codecLabel.getText(),
                "About TS3J", JOptionPane.INFORMATION_MESSAGE);
    }

    // ----- UI sync --------------------------------------------------------

    /** Toolbar reflects the selected tab. */
    private void updateToolbar() {
        // False when nothing is selected or the selected tab is offline, which disables every
        // per-tab control.
        boolean connected = selected != null && selected.isConnected();
        disconnectButton.setEnabled(connected);
        micButton.setEnabled(connected);
        speakerButton.setEnabled(connected);
        activeButton.setEnabled(connected);
        awayItem.setEnabled(connected);
        awayStatusItem.setEnabled(connected);
        // The dropdown works whenever any tab is connected, so the global actions stay usable from
        // an offline selected tab. The toggle part needs the selected tab itself to be connected.
        awayButton.setEnabled(tabs.stream().anyMatch(ServerTab::isConnected));
        awayButton.setToggleEnabled(connected);
        commanderItem.setEnabled(connected);

        // The connected check comes first and short-circuits, so a null selected tab is never
        // dereferenced.
        boolean micMuted = connected && selected.isMicMuted();
        boolean deaf = connected && selected.isDeafened();
        micButton.setSelected(micMuted);
        micButton.setIcon(micMuted ? Icons.micMutedLarge() : Icons.mic());
        speakerButton.setSelected(deaf);
        speakerButton.setIcon(deaf ? Icons.speakerMutedLarge() : Icons.speaker());
        // Shows whether the selected tab holds the microphone, whether or not it is connected.
        activeButton.setSelected(selected != null && selected == micTab);
        boolean away = connected && selected.isAway();
        awayItem.setSelected(away);
        awayButton.setSelected(away);
        commanderItem.setSelected(connected && selected.isCommander());
    }

    private void updateStatusLabel() {
        // Shows the tab's own status text. The timer replaces it with the richer line only while
        // the tab is connected.
        statusLabel.setText(selected == null ? "Not connected" : selected.status());
    }

    /** Periodic status line: server name, user count, ping and whether the microphone is
     * on another tab. */
    private void updateConnectionStatus() {
        // Copied to a local so a selection change during the update cannot mix two tabs.
        ServerTab tab = selected;
        // A disconnected tab keeps the text set by updateStatusLabel.
        if (tab == null || !tab.isConnected()) return;
        int users = tab.connection().getModel().clientCount();
        StringBuilder s = new StringBuilder();
        s.append("Connected to ").append(tab.connection().getModel().getServerName())
         .append("  |  ").append(users).append(users == 1 ? " user" : " users");
        double ping = tab.connection().getPingMillis();
        // A negative ping is left out. Otherwise it is rounded, so 42.6 is shown as "ping 43 ms".
        if (ping >= 0) s.append("  |  ping ").append(Math.round(ping)).append(" ms");
        // Warns that speech on this tab cannot go out, because another tab holds the microphone.
        if (tab != micTab) s.append("  |  microphone on another tab");
        statusLabel.setText(s.toString());
    }
}
