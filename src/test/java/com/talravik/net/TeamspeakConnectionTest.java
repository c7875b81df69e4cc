package com.talravik.net;

import com.github.manevolent.ts3j.identity.LocalIdentity;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandInServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TeamspeakConnectionTest {

    @TempDir Path dir;

    @Test
    void connectFillsTheModelAndDisconnectEndsTheSession() throws Exception {
        StandInServer server = Recorder.server(dir);
        try {
            // other connects first, so the model of me is expected to list both clients once its
            // own connect has finished.
            Recorder other = Recorder.connect(server.port(), "other");
            Recorder r = Recorder.connect(server.port(), "me");
            ServerModel model = r.conn.getModel();
            assertEquals("Stand-in Server", model.getServerName());
            // The tree in the seed's order, sub-channels under their parent, both clients in the Lobby.
            assertEquals("[Lobby, Private, Games]", model.buildTree().stream().map(c -> c.name).toList().toString());
            ChannelNode games = model.findChannelByPath("Games");
            assertEquals("[Shooters, Strategy]", games.children.stream().map(c -> c.name).toList().toString());
            assertTrue(model.findChannelByPath("Private").hasPassword);
            assertEquals("Lobby", model.getChannel(r.self().channelId).name);
            assertTrue(r.self().self);
            assertEquals("other", model.getClient(other.conn.getSelfClientId()).nickname);
            assertEquals(2, model.clientCount());

            // The checks that follow do not poll; they rely on disconnectBlocking having already
            // finished the session.
            r.conn.disconnectBlocking("Leaving");
            assertFalse(r.conn.isConnected());
            assertTrue(r.events.contains("disconnected You disconnected"));
            // other learns of the leave asynchronously, hence the wait for me's id to drop out of
            // its model.
            other.await("the leave", () -> other.conn.getModel().getClient(r.conn.getSelfClientId()) == null);
            other.conn.disconnectBlocking("Leaving");
        } finally {
            server.close();
        }
    }

    @Test
    void aWrongServerPasswordIsAnErrorAndADisconnect() throws Exception {
        // A seed of its own, with a server password and a single default channel, replaces the
        // shared seed file.
        Path seed = Files.writeString(dir.resolve("seed.txt"),
                "server name=Locked password=right\nchannel name=Lobby default\n");
        StandInServer server = StandInServer.start(0, 0, dir.resolve("data").toFile(), seed.toFile());
        try {
            Recorder r = new Recorder();
            r.conn.connect("127.0.0.1", server.port(), "me", "wrong", LocalIdentity.generateNew(8));
            r.awaitEvent("disconnected");
            // The message is given as a supplier, so the recorded events are printed only if the
            // assertion fails.
            assertTrue(r.events.stream().anyMatch(e -> e.startsWith("error Connection failed: ")), r.events::toString);
            assertFalse(r.conn.isConnected());
        } finally {
            server.close();
        }
    }
}
