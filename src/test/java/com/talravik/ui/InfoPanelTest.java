package com.talravik.ui;

import com.talravik.config.Settings;
import com.talravik.net.ChannelNode;
import com.talravik.net.Recorder;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;
import javax.swing.JEditorPane;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandInServer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class InfoPanelTest {

    /**
     * JUnit fills this with a fresh temporary directory for the test; it holds the seed file and
     * the server's data.
     */
    @TempDir Path dir;

    @Test
    void clientAndChannelInfoWithTheServersCustomGroupIcons() throws Exception {
        // One directive per line. Admin carries built-in icon 100, while Member (the default
        // server group) and Guest (the default channel group) carry custom icons 7001 and 7002.
        Path seed = Files.writeString(dir.resolve("seed.txt"), String.join("\n",
                "server name=Icons",
                "servergroup id=6 name=Admin icon=100 sort=10",
                "servergroup id=7 name=Member icon=7001 sort=5 default",
                "channelgroup id=8 name=Guest icon=7002 default",
                "channel name=Lobby topic=Hi description=[b]Welcome[/b] maxclients=5 default", ""));
        // The file names icon_7001 and icon_7002 match the icon ids in the seed.
        Path store = Files.createDirectories(dir.resolve("data/files/channel_0"));
        // Kept so the downloaded copy can be compared byte for byte further down.
        byte[] member = png(0xFFFF0000);
        Files.write(store.resolve("icon_7001"), member);
        Files.write(store.resolve("icon_7002"), png(0xFF0000FF));
        for (long id = 7001; id <= 7002; id++) {
            // Earlier runs leave the downloads in the cache; they must be fetched again.
            new File(Settings.configDir(), "icons/icon_" + id + ".png").delete();
        }
        StandInServer server = StandInServer.start(0, 0, dir.resolve("data").toFile(), seed.toFile());
        try {
            Recorder r = Recorder.connect(server.port(), "me");
            int self = r.conn.getSelfClientId();
            // Adds the Admin group on the server side only; the client learns of it through the
            // client info requested next.
            server.console("servergroupaddclient sgid=6 clid=" + self);
            // Selecting a client asks for its client info, which carries the new group.
            r.conn.requestClientInfo(self);
            // Two groups: the default Member plus the newly added Admin.
            r.await("the Admin group", () -> r.self().serverGroupIds.length == 2);

            InfoPanel panel = new InfoPanel();
            panel.showClient(r.self(), r.conn.getModel(), r.conn.getIcons());
            // Before the downloads land, the panel names the groups but draws no image.
            assertTrue(html(panel).contains("Member") && !html(panel).contains("<img"), html(panel));
            // The custom icons come over file transfer from channel 0's store.
            r.await("both icons", () -> r.events.stream().filter("icons"::equals).count() == 2);
            panel.showClient(r.self(), r.conn.getModel(), r.conn.getIcons());
            String html = html(panel);
            // Server groups come in sort order, Member's 5 before Admin's 10, then the channel
            // group; each icon comes just before its group's name.
            assertTrue(html.indexOf("icon_7001.png") < html.indexOf("Member")
                    && html.indexOf("Member") < html.indexOf("Admin")
                    && html.indexOf("Admin") < html.indexOf("icon_7002.png")
                    && html.indexOf("icon_7002.png") < html.indexOf("Guest"), html);
            // Built-in id 100 has no picture here: only the two custom icons are shown.
            assertEquals(2, html.split("<img").length - 1, html);
            // The cached file for 7001 holds exactly the bytes placed in the server's store.
            assertArrayEquals(member, Files.readAllBytes(r.conn.getIcons().file(7001).toPath()));

            ChannelNode lobby = r.conn.getModel().findChannelByPath("Lobby");
            panel.showChannel(lobby);
            // The description has not been requested yet, so a placeholder shows instead.
            assertTrue(html(panel).contains("Loading description"), html(panel));
            r.conn.requestChannelInfo(lobby.id);
            // The flag is set once the channel info reply has arrived.
            r.await("the description", () -> lobby.descriptionLoaded);
            panel.showChannel(lobby);
            html = html(panel);
            // The seed's [b] tags come out as HTML bold, next to the topic Hi and a max clients
            // row.
            assertTrue(html.contains("<b>Welcome</b>") && html.contains("Max clients") && html.contains("Hi"), html);
            r.conn.disconnectBlocking("Leaving");
        } finally {
            server.close();
        }
    }

    /**
     * The panel is a scroll pane whose view is a JEditorPane; that pane's text is the HTML shown.
     */
    private static String html(InfoPanel panel) {
        return ((JEditorPane) panel.getViewport().getView()).getText();
    }

    /**
     * Builds a 16 by 16 PNG filled with one ARGB colour, red or blue in this test.
     */
    private static byte[] png(int argb) throws Exception {
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < 16; x++) for (int y = 0; y < 16; y++) image.setRGB(x, y, argb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
