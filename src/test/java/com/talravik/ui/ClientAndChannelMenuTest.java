/*
 * Exercises the tree's channel and client popup menus, and the reason and ban dialogs, with real
 * Swing components. Menu actions go to a dynamic proxy of ServerTreePanel.Actions, which records
 * each call as its method name plus labels for its arguments. The proxy answers true to
 * isClientLocallyMuted and null to everything else. Component work runs on the event thread
 * through edt. The dialogs block until closed, so they are opened with invokeLater and then driven
 * from the test thread, either by a Robot or by clicks scheduled on the event thread.
 */
package com.talravik.ui;

import com.talravik.net.ChannelNode;
import com.talravik.net.ClientEntry;

import java.awt.Component;
import java.awt.Container;
import java.awt.KeyboardFocusManager;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/** The right-click menus of the tree and the reason and ban dialogs behind them. */
class ClientAndChannelMenuTest {

    @Test
    void theMenusOfferWhatTheStateAllowsAndHandOnTheirChoice() throws Exception {
        List<String> calls = new ArrayList<>();
        // Each argument is shown as a channel's name, a client's nickname or its String.valueOf,
        // so a call reads like setChannelSubscribed [Games, true, true].
        ServerTreePanel.Actions actions = (ServerTreePanel.Actions) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ServerTreePanel.Actions.class}, (proxy, method, args) -> {
                    // Answering true makes every client look locally muted, which is why the
                    // client menu offers Unmute client. This call is not recorded.
                    if (method.getName().equals("isClientLocallyMuted")) return true;
                    calls.add(method.getName() + " " + Arrays.stream(args == null ? new Object[0] : args).map(a -> a instanceof ChannelNode c ? c.name
                            : a instanceof ClientEntry e ? e.nickname : String.valueOf(a)).toList());
                    return null;
                });
        // Games is subscribed but its only child is not yet, so the first menu offers both
        // subscribing and unsubscribing the family.
        ChannelNode games = new ChannelNode(3, "Games"), strategy = new ChannelNode(5, "Strategy");
        games.children.add(strategy);
        games.subscribed = true;

        JPopupMenu menu = edt(() -> ChannelMenu.build(games, actions));
        assertEquals("[Join channel, Unsubscribe from Channel, Subscribe to Channel Family, "
                + "Unsubscribe from Channel Family, Browse files]", texts(menu).toString());
        // The entries hand on (channel, family, subscribe), the order ServerTab reads them in.
        click(menu, "Subscribe to Channel Family");
        click(menu, "Unsubscribe from Channel");
        click(menu, "Join channel");
        assertEquals("[setChannelSubscribed [Games, true, true], setChannelSubscribed [Games, false, false], "
                + "joinChannel [3]]", calls.toString());
        // Once the only child is subscribed too, Subscribe to Channel Family drops out of the
        // menu.
        strategy.subscribed = true;
        assertEquals("[Join channel, Unsubscribe from Channel, Unsubscribe from Channel Family, Browse files]",
                texts(edt(() -> ChannelMenu.build(games, actions))).toString());

        ClientEntry other = new ClientEntry(8, "other");
        assertEquals("[Open text chat, Poke, Kick Client from Channel, Kick Client from Server, Ban Client, "
                + "Unmute client, Connection Info, Move Client to own Channel]",
                texts(edt(() -> ClientMenu.build(other, false, actions))).toString());
        // With true as the second argument the menu shrinks to two entries.
        assertEquals("[This is you, Connection Info]", texts(edt(() -> ClientMenu.build(other, true, actions))).toString());
    }

    @Test
    void typedReasonsReachTheDialogsFieldsAndTheBanLastsAsChosen() throws Exception {
        // A space typed into the kick reason must not press the OK button.
        CompletableFuture<String> reason = new CompletableFuture<>();
        SwingUtilities.invokeLater(() -> reason.complete(ReasonDialog.prompt(null, "Kick", "Reason:", 40)));
        // The Robot presses real keys, which only reach the dialog once it has focus; Enter then
        // confirms with the trimmed text.
        type(showing("Kick"), KeyEvent.VK_A, KeyEvent.VK_SPACE, KeyEvent.VK_B, KeyEvent.VK_ENTER);
        assertEquals("a b", reason.get(10, TimeUnit.SECONDS));

        // Text beyond the limit is cut, then the reason is trimmed.
        CompletableFuture<String> limited = new CompletableFuture<>();
        SwingUtilities.invokeLater(() -> limited.complete(ReasonDialog.prompt(null, "Long", "Reason:", 40)));
        JDialog prompt = showing("Long");
        edt(() -> {
            // replaceSelection inserts the text as typing would. With a limit of 40, the two
            // spaces plus 38 x's fill it, and trimming removes the spaces, which leaves 38 x's.
            find(prompt, JTextField.class).get(0).replaceSelection("  " + "x".repeat(50));
            button(prompt, "OK").doClick();
            return null;
        });
        assertEquals("x".repeat(38), limited.get(10, TimeUnit.SECONDS));

        // Built on the event thread and shown later with invokeLater, so the test keeps a
        // reference for reading the dialog's state after it closes.
        BanDialog ban = edt(() -> new BanDialog(null, "other"));
        // With nothing chosen yet, the duration is 1800 seconds.
        assertEquals(1800, ban.getSeconds());
        SwingUtilities.invokeLater(() -> ban.setVisible(true));
        type(showing("Ban Client"), KeyEvent.VK_X);
        await(() -> ban.getReason().equals("x"));
        edt(() -> {
            JComboBox<?> unit = find(ban, JComboBox.class).get(0);
            ((JSpinner) find(ban, JSpinner.class).get(0)).setValue(2);
            unit.setSelectedItem("Hours");
            // A spinner value of 2 with Hours gives 2 × 3600 = 7200 seconds.
            assertEquals(7200, ban.getSeconds());
            unit.setSelectedItem("Permanent");
            // Choosing Permanent disables the spinner, and getSeconds then reports 0.
            assertFalse(find(ban, JSpinner.class).get(0).isEnabled());
            button(ban, "Ban").doClick();
            return null;
        });
        assertTrue(ban.isConfirmed());
        assertEquals(0, ban.getSeconds());
        assertEquals("x", ban.getReason());
    }

    private static List<String> texts(JPopupMenu menu) {
        // Only JMenuItems are kept, so any other component in the menu, such as a separator, is
        // left out of the list.
        return Arrays.stream(menu.getComponents()).filter(c -> c instanceof JMenuItem)
                .map(c -> ((JMenuItem) c).getText()).toList();
    }

    private static void click(JPopupMenu menu, String text) throws Exception {
        edt(() -> {
            // Clicks the first item whose text matches exactly; get throws if no item has that
            // text.
            Arrays.stream(menu.getComponents()).filter(c -> c instanceof JMenuItem i && i.getText().equals(text))
                    .map(c -> (JMenuItem) c).findFirst().get().doClick();
            return null;
        });
    }

    /** Presses {@code keys} once the dialog has settled its focus. */
    private static void type(JDialog dialog, int... keys) throws Exception {
        // Robot key events go to whatever holds focus, so this waits until the dialog is focused
        // and some component inside owns focus.
        await(() -> dialog.isFocused() && KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner() != null);
        Robot robot = new Robot();
        robot.delay(300);
        for (int key : keys) {
            robot.keyPress(key);
            robot.keyRelease(key);
        }
    }

    private static JDialog showing(String title) throws Exception {
        // Matches a showing JDialog by its exact title, giving null until one appears; await polls
        // for that.
        Callable<JDialog> find = () -> Arrays.stream(Window.getWindows()).filter(w -> w instanceof JDialog j
                && w.isShowing() && title.equals(j.getTitle())).map(w -> (JDialog) w).findFirst().orElse(null);
        await(() -> find.call() != null);
        return edt(find);
    }

    /** Waits up to 10 s for {@code condition}, checked on the event thread. */
    private static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        // The condition is evaluated on the event thread each time, so it may read Swing state;
        // after 10 s the test fails.
        while (!edt(condition)) {
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(20);
        }
    }

    private static AbstractButton button(Container c, String text) {
        // Takes the first button, in depth-first order, whose text equals text; get throws if
        // there is none.
        return find(c, AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().get();
    }

    private static <T> List<T> find(Container c, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component x : c.getComponents()) {
            if (type.isInstance(x)) found.add(type.cast(x));
            // Recurses into every container, including ones that already matched, so nested
            // components are collected in depth-first order, which is what the get(0) lookups rely
            // on.
            if (x instanceof Container k) found.addAll(find(k, type));
        }
        return found;
    }

    private static <T> T edt(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        // invokeAndWait blocks until the task has run on the event thread. task.get then returns
        // its value, or rethrows what it threw wrapped in an ExecutionException.
        SwingUtilities.invokeAndWait(task);
        return task.get();
    }
}
