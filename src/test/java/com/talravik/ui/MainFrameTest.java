package com.talravik.ui;

import com.talravik.Main;
import com.talravik.config.Bookmarks;
import com.talravik.config.IdentityStore;
import com.talravik.config.Settings;
import com.talravik.net.ChannelNode;
import com.talravik.net.Recorder;
import com.talravik.text.TsLink;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandInServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/** Drives the main window the way a user does: menus, toolbar, the connect dialog and the tab headers. */
class MainFrameTest {

    /**
     * Shared with the helpers that look up buttons, text and tabs; each test disposes it in
     * finally.
     */
    private MainFrame frame;

    @Test
    void mainShowsTheWindowWithMenusToolbarWelcomeAndCodec() throws Exception {
        // Main builds the window itself, so the test picks the showing MainFrame out of all
        // frames.
        Main.main(new String[0]);
        await(() -> Arrays.stream(Frame.getFrames()).anyMatch(f -> f instanceof MainFrame && f.isShowing()));
        frame = edt(() -> (MainFrame) Arrays.stream(Frame.getFrames())
                .filter(f -> f instanceof MainFrame && f.isShowing()).findFirst().get());
        try {
            String menus = edt(() -> Arrays.stream(frame.getJMenuBar().getComponents())
                    .map(m -> ((JMenu) m).getText()).toList().toString());
            // Later code opens menus by index, 1 for Bookmarks and 4 for Help, so this order
            // matters.
            assertEquals("[Connections, Bookmarks, Self, Tools, Help]", menus);
            String text = edt(() -> text(frame));
            assertTrue(text.contains("Welcome to the TS3J Swing client.") && text.contains("Not connected")
                    && text.contains("Opus "), text);
            // Without a connection, Connect is enabled and Disconnect is not.
            assertTrue(edt(() -> button("Connect to a server").isEnabled() && !button("Disconnect").isEnabled()));
        } finally {
            edt(() -> { frame.dispose(); return null; });
        }
    }

    @Test
    void aboutNamesTheCodec() throws Exception {
        frame = edt(() -> new MainFrame(new Settings()));
        try {
            // The codec label's text, read from the window, is what the About message has to end
            // with.
            String codec = edt(() -> find(frame, JLabel.class).stream().map(JLabel::getText)
                    .filter(t -> t != null && t.startsWith("Opus ")).findFirst().get());
            // invokeLater rather than invokeAndWait, so that a modal dialog opened by doClick
            // cannot block the test thread.
            SwingUtilities.invokeLater(() -> item(frame.getJMenuBar().getMenu(4), "About").doClick());
            JDialog about = showing(JDialog.class, d -> d.getTitle().equals("About TS3J"));
            String message = edt(() -> String.valueOf(find(about, JOptionPane.class).get(0).getMessage()));
            // The message ends with a blank line followed by the codec text.
            assertTrue(message.startsWith("TS3J Swing Client") && message.endsWith("\n\n" + codec), message);
            edt(() -> { about.dispose(); return null; });
        } finally {
            edt(() -> { frame.dispose(); return null; });
        }
    }

    @Test
    void connectsInTabsDisconnectsClosesAndTheMicrophoneFollows(@TempDir Path dir) throws Exception {
        StandInServer server = Recorder.server(dir);
        frame = edt(() -> new MainFrame(new Settings()));
        try {
            edt(() -> { frame.setVisible(true); return null; });
            connect(server.port(), "alice");
            ServerTab a = edt(() -> tabs().get(0));
            // Tree rows in order: the server, Lobby with alice under it, then the other channels
            // and Games' two children.
            await(() -> rows(a).equals(List.of("Stand-in Server", "Lobby", "alice", "Private", "Games", "Shooters",
                    "Strategy")) && text(frame).contains("Connected to Stand-in Server"));
            // The first connection takes the microphone.
            assertTrue(a.connection().isMicrophoneActive());

            // The locked channel asks for its password: Cancel stays, OK joins; an open channel asks nothing.
            ChannelNode lobby = edt(() -> a.connection().getModel().findChannelByPath("Lobby"));
            answerPassword(a, "Private", "Cancel");
            // A fixed pause gives a join that must not happen time to show up.
            Thread.sleep(500);
            assertEquals("alice", edt(() -> rows(a).get(2)));
            answerPassword(a, "Private", "OK");
            // After the join, alice is the row right under Private.
            await(() -> rows(a).subList(2, 4).equals(List.of("Private", "alice")));
            SwingUtilities.invokeLater(() -> a.joinChannel(lobby.id));
            // Back in Lobby, alice is row 2 again.
            await(() -> rows(a).get(2).equals("alice"));

            // A busy tab is not reused: the second server opens a second tab, and the microphone stays.
            connect(server.port(), "bob");
            ServerTab b = edt(() -> tabs().get(1));
            // bob shows up in a's tree because both connections are on the same server.
            await(() -> b.isConnected() && rows(a).contains("bob"));
            assertFalse(b.connection().isMicrophoneActive());
            // The toggle acts on tab b, so the microphone moves from a to b.
            edt(() -> { button("Speak on this server").doClick(); return null; });
            await(() -> b.connection().isMicrophoneActive() && !a.connection().isMicrophoneActive());

            // A bookmark of the first server keeps its own nickname, not the latest connection's.
            edt(() -> { frame.selectTab(a); return null; });
            // Bookmarks is menu 1; invokeLater for the same reason as the About item.
            SwingUtilities.invokeLater(() -> item(frame.getJMenuBar().getMenu(1), "Add current server…").doClick());
            JDialog add = showing(JDialog.class, d -> d.getTitle().equals("Add bookmark"));
            edt(() -> { button(add, "OK").doClick(); return null; });
            // Bookmarks.load reads the saved list back; alice is tab a's nickname, bob the latest
            // connection's.
            await(() -> Bookmarks.load().all().stream().anyMatch(x -> x.nickname.equals("alice")));
            // Saves a newly constructed Bookmarks over the list written just before.
            new Bookmarks().save();

            // A link whose id now belongs to someone else, its own client gone, opens no menu for that other client.
            String gone = TsLink.clientHref(b.connection().getSelfClientId(), "gone", "carol");
            edt(() -> { JEditorPane log = find(a.chat(), JEditorPane.class).get(0);
                    // Fires the same ACTIVATED event that a click on the link in a's chat log
                    // would.
                    log.fireHyperlinkUpdate(new HyperlinkEvent(log, HyperlinkEvent.EventType.ACTIVATED, null, gone));
                    return null; });
            await(() -> text(frame).contains("That client is no longer on the server."));
            edt(() -> { frame.selectTab(b); return null; });

            // The holder disconnects: the microphone goes to the other connection and stays there
            // when the holder connects again in the same tab.
            edt(() -> { button("Disconnect").doClick(); return null; });
            // b's tree drops to a single row, and the microphone moves back to a.
            await(() -> rows(b).equals(List.of("Not connected")) && text(frame).contains("\nDisconnected\n")
                    && a.connection().isMicrophoneActive());
            connect(server.port(), "bob");
            // A tab count of 2 shows that the reconnect opened no third tab.
            await(() -> b.status().startsWith("Connected to") && tabs().size() == 2);
            assertFalse(b.connection().isMicrophoneActive());

            // Closing the holder's tab hands the microphone to the selected tab, and the toolbar shows it.
            edt(() -> { button("Close this connection").doClick(); return null; });
            // Closing a leaves only b, which takes the microphone, and the toggle's selected state
            // follows it.
            await(() -> tabs().equals(List.of(b)) && b.connection().isMicrophoneActive()
                    && button("Speak on this server").isSelected());
            // Closing the tab also ends a's connection, though not necessarily at once.
            await(() -> !a.isConnected());
            edt(() -> { button("Disconnect").doClick(); return null; });
            await(() -> !b.isConnected());
        } finally {
            edt(() -> { frame.dispose(); return null; });
            server.close();
        }
    }

    @Test
    void theConnectDialogSplitsTheSavedAddressAndFallsBackOnBlankFields() throws Exception {
        Settings settings = new Settings();
        IdentityStore store = IdentityStore.load(settings);
        // Each case is a saved address, the expected host and the expected port. A number after
        // the last colon becomes the port even in an IPv6 address, while a non-numeric port or an
        // empty host keeps the whole string as host with port 9987.
        String[][] cases = {{"fe80::1:10011", "fe80::1", "10011"}, {"host:abc", "host:abc", "9987"},
                {":5000", ":5000", "9987"}, {"localhost", "localhost", "9987"}};
        for (String[] c : cases) {
            settings.lastAddress = c[0];
            ConnectDialog dialog = edt(() -> new ConnectDialog(null, settings, store));
            assertEquals(c[1] + ":" + c[2], dialog.getAddress() + ":" + dialog.getPort());
        }
        ConnectDialog dialog = edt(() -> new ConnectDialog(null, settings, store));
        edt(() -> {
            List<JTextField> fields = find(dialog, JTextField.class);
            // Field order is address, port, nickname, the same order connect() relies on.
            fields.get(1).setText("port");
            fields.get(2).setText("  ");
            return null;
        });
        // A non-numeric port falls back to 9987 and a blank nickname to TS3J User; nothing is
        // confirmed until a button is pressed.
        assertEquals("9987 TS3J User false", dialog.getPort() + " " + dialog.getNickname() + " " + dialog.isConfirmed());
        // With no identity chosen yet the box shows nothing, not "null".
        IdentityChooser chooser = find(dialog, IdentityChooser.class).get(0);
        // Renders a null value at index -1, as a combo box does for its closed display when
        // nothing is selected.
        assertEquals("", edt(() -> ((JLabel) chooser.getRenderer()
                .getListCellRendererComponent(new JList<>(), null, -1, false, false)).getText()));
        // The root pane's default button is the one Enter triggers; clicking it confirms the
        // dialog.
        edt(() -> { dialog.getRootPane().getDefaultButton().doClick(); return null; });
        assertTrue(dialog.isConfirmed());
    }

    /** Joins {@code channel} in {@code tab}, types "secret" into the password question and presses {@code choice}. */
    private static void answerPassword(ServerTab tab, String channel, String choice) throws Exception {
        int id = edt(() -> tab.connection().getModel().findChannelByPath(channel).id);
        // invokeLater, so that a password question joinChannel may open cannot block the test
        // thread.
        SwingUtilities.invokeLater(() -> tab.joinChannel(id));
        // JOptionPane gives its input dialog the title Input by default.
        JDialog ask = showing(JDialog.class, d -> d.getTitle().equals("Input"));
        edt(() -> {
            find(ask, JTextField.class).get(0).setText("secret");
            button(ask, choice).doClick();
            return null;
        });
    }

    /** Opens Connect… from the toolbar, fills port and nickname, and presses Connect. */
    private void connect(int port, String nickname) throws Exception {
        SwingUtilities.invokeLater(() -> button("Connect to a server").doClick());
        // Whichever ConnectDialog is showing is taken; only one is expected at a time.
        ConnectDialog dialog = showing(ConnectDialog.class, d -> true);
        edt(() -> {
            List<JTextField> fields = find(dialog, JTextField.class);
            fields.get(0).setText("127.0.0.1");
            fields.get(1).setText(Integer.toString(port));
            fields.get(2).setText(nickname);
            dialog.getRootPane().getDefaultButton().doClick();
            return null;
        });
    }

    @SuppressWarnings("unchecked")
    private List<ServerTab> tabs() throws Exception {
        // Reads MainFrame's private tabs list by reflection and returns a copy, so a caller can
        // compare it against a list without holding the frame's own.
        Field f = MainFrame.class.getDeclaredField("tabs");
        f.setAccessible(true);
        return new ArrayList<>((List<ServerTab>) f.get(frame));
    }

    private AbstractButton button(String tooltip) {
        // Toolbar buttons are matched by tooltip prefix, so a tooltip may carry more text after
        // the name given.
        return find(frame, AbstractButton.class).stream()
                .filter(b -> b.getToolTipText() != null && b.getToolTipText().startsWith(tooltip)).findFirst().get();
    }

    private static AbstractButton button(Container c, String text) {
        return find(c, AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().get();
    }

    private static AbstractButton item(JMenu menu, String text) {
        // getMenuComponents rather than getComponents, because a JMenu keeps its items in its
        // popup menu.
        return Arrays.stream(menu.getMenuComponents()).filter(c -> c instanceof AbstractButton).map(c -> (AbstractButton) c)
                .filter(i -> text.equals(i.getText())).findFirst().get();
    }

    /** The tree rows of {@code tab} as the renderer labels them. */
    private static List<String> rows(ServerTab tab) {
        JTree t = find(tab.component(), JTree.class).get(0);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < t.getRowCount(); i++) {
            Object v = t.getPathForRow(i).getLastPathComponent();
            // Asks the tree's renderer for each row's label as an unselected, expanded, unfocused
            // row, so the text matches what the user sees.
            rows.add(((JLabel) t.getCellRenderer().getTreeCellRendererComponent(t, v, false, true, false, i, false))
                    .getText());
        }
        return rows;
    }

    /** All label and text-pane text under {@code c}, one piece a line. */
    private static String text(Container c) {
        StringBuilder s = new StringBuilder();
        for (JComponent x : find(c, JComponent.class)) {
            try {
                // Each label ends with a newline, so a whole label can be matched as a newline,
                // its text and a newline; editor panes add their document text without one.
                if (x instanceof JLabel l) s.append(l.getText()).append('\n');
                if (x instanceof JEditorPane p) s.append(p.getDocument().getText(0, p.getDocument().getLength()));
            } catch (javax.swing.text.BadLocationException e) {
                throw new IllegalStateException(e);
            }
        }
        return s.toString();
    }

    /**
     * Walks depth first, parent before children, and adds matches found at every level.
     */
    private static <T> List<T> find(Container c, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component x : c.getComponents()) {
            if (type.isInstance(x)) found.add(type.cast(x));
            if (x instanceof Container k) found.addAll(find(k, type));
        }
        return found;
    }

    /** Waits for a showing window of {@code type} that passes {@code test}. */
    private static <T extends Window> T showing(Class<T> type, java.util.function.Predicate<T> test) throws Exception {
        // Searches windows rather than frames, so dialogs are found too; after the wait succeeds,
        // the match is looked up again on the event thread.
        await(() -> Arrays.stream(Window.getWindows()).anyMatch(w -> type.isInstance(w) && w.isShowing()
                && test.test(type.cast(w))));
        return edt(() -> Arrays.stream(Window.getWindows()).filter(w -> type.isInstance(w) && w.isShowing()
                && test.test(type.cast(w))).map(type::cast).findFirst().get());
    }

    /** Waits up to 10 s for {@code condition}, checked on the event thread. */
    private static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        // The condition runs on the event thread each round, and the deadline is checked only
        // after a false result, so a condition that is already true passes at once.
        while (!edt(condition)) {
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(20);
        }
    }

    private static <T> T edt(Callable<T> call) throws Exception {
        // The FutureTask carries the result, or the thrown exception wrapped in an
        // ExecutionException, from the event thread back to the caller.
        FutureTask<T> task = new FutureTask<>(call);
        SwingUtilities.invokeAndWait(task);
        return task.get();
    }
}
