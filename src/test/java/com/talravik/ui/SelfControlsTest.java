/*
 * Tests two of the client's controls for its own state. Against a local test server, one
 * connection changes its away status, commander flag, mute, deafen and nickname, and a second
 * connection polls its own model until each change shows up. On the Swing event thread, a
 * DropDownToggleButton gets synthetic mouse clicks at its arrow and at its icon to check which
 * part opens the menu and which part toggles.
 */
package com.talravik.ui;

import com.talravik.net.ClientEntry;
import com.talravik.net.Recorder;

import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandInServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SelfControlsTest {

    @Test
    void awayCommanderMuteDeafenAndNicknameReachTheOthers(@TempDir Path dir) throws Exception {
        StandInServer server = Recorder.server(dir);
        try {
            Recorder other = Recorder.connect(server.port(), "other");
            Recorder me = Recorder.connect(server.port(), "me");
            int id = me.conn.getSelfClientId();
            // The later awaits poll fields of this single ClientEntry, so they can only pass if
            // the other connection's model updates that same object in place.
            other.await("me", () -> other.conn.getModel().getClient(id) != null);
            ClientEntry seen = other.conn.getModel().getClient(id);

            me.conn.setAway(true, "Lunch");
            me.conn.setChannelCommander(true);
            me.conn.setMicMuted(true);
            // outputMuted must still be false here: muting the mic sets only inputMuted, and
            // deafening comes next.
            other.await("away, commander, muted", () -> seen.away && "Lunch".equals(seen.awayMessage)
                    && seen.channelCommander && seen.inputMuted && !seen.outputMuted);
            me.conn.setDeafened(true);
            other.await("deafened", () -> seen.outputMuted);
            // Coming back clears the away message, here and for the others.
            me.conn.setAway(false, "Lunch");
            other.await("back", () -> !seen.away && seen.awayMessage.isEmpty());
            assertEquals("", me.self().awayMessage);

            // "other" is the nickname the second connection already holds, so this rename is
            // expected to fail with an error event before a free name is tried.
            me.conn.setNickname("other");
            me.awaitEvent("error Rename failed");
            me.conn.setNickname("me too");
            other.await("the new name", () -> "me too".equals(seen.nickname));
            // Both connections disconnect before the server closes.
            me.conn.disconnectBlocking("Leaving");
            other.conn.disconnectBlocking("Leaving");
        } finally {
            // Runs even when an await or assertion throws, so the server is not left running.
            server.close();
        }
    }

    @Test
    void theArrowOpensTheMenuAndTheRestToggles() throws Exception {
        // Counts the supplier's calls; the test expects 2 after two arrow clicks and two icon
        // clicks, so the menu is built on each arrow click and never by the toggle part.
        AtomicInteger built = new AtomicInteger();
        JPopupMenu menu = new JPopupMenu();
        menu.add("Lunch");
        // The button is created and clicked on the event dispatch thread; an assertion that fails
        // in here comes back out of invokeAndWait as an InvocationTargetException.
        SwingUtilities.invokeAndWait(() -> {
            DropDownToggleButton button = new DropDownToggleButton(
                    new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB)), "Away",
                    () -> { built.incrementAndGet(); return menu; });
            JFrame frame = new JFrame();
            frame.add(button);
            frame.pack();
            frame.setVisible(true);
            // The 16 px icon is followed by the drawn arrow, 12 px wide.
            int arrow = button.getInsets().left + 22;
            try {
                click(button, arrow);
                assertTrue(menu.isVisible());
                // Opening the menu must not change the toggle state.
                assertFalse(button.isSelected());
                menu.setVisible(false);
                click(button, arrow - 14);
                assertTrue(button.isSelected());
                // With the toggle part off only the arrow answers.
                button.setToggleEnabled(false);
                click(button, arrow - 14);
                // Still true: the icon click was ignored, so it did not toggle the button back
                // off.
                assertTrue(button.isSelected());
                click(button, arrow);
                assertEquals(2, built.get());
                menu.setVisible(false);
            } finally {
                frame.dispose();
            }
        });
    }

    /**
     * Sends press, release and click at (x, 5) for button 1. Only the press carries
     * BUTTON1_DOWN_MASK, because the button is up for the other two. dispatchEvent runs the
     * handlers before it returns, so the caller can assert right after the call.
     */
    private static void click(DropDownToggleButton b, int x) {
        for (int type : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED}) {
            b.dispatchEvent(new MouseEvent(b, type, System.currentTimeMillis(),
                    type == MouseEvent.MOUSE_PRESSED ? MouseEvent.BUTTON1_DOWN_MASK : 0, x, 5, 1, false,
                    MouseEvent.BUTTON1));
        }
    }
}
