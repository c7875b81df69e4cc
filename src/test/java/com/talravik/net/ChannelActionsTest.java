package com.talravik.net;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandInServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Joining, moving clients and channels, and subscriptions, as the tree and the channel menu ask for them. */
class ChannelActionsTest {

    @TempDir Path dir;

    @Test
    void joinMoveAndSubscribeReachBothTrees() throws Exception {
        StandInServer server = Recorder.server(dir);
        try {
            Recorder me = Recorder.connect(server.port(), "me");
            Recorder other = Recorder.connect(server.port(), "other");
            ServerModel model = me.conn.getModel();
            ChannelNode lobby = model.findChannelByPath("Lobby"), games = model.findChannelByPath("Games");
            int privateId = model.findChannelByPath("Private").id, shooters = model.findChannelByPath("Games/Shooters").id;
            int strategy = model.findChannelByPath("Games/Strategy").id, otherId = other.conn.getSelfClientId();

            me.conn.joinChannel(games.id, null);
            other.await("my join", () -> other.conn.getModel().getClient(me.conn.getSelfClientId()).channelId == games.id);
            // A passworded channel wants its password; the wrong one is an error and leaves us where we are.
            me.conn.joinChannel(privateId, "wrong");
            me.awaitEvent("error Could not join channel: invalid channel password");
            me.conn.joinChannel(privateId, "secret");
            me.await("the private join", () -> me.self().channelId == privateId);
            // Moving another client (drag and drop, or into one's own channel) needs no password.
            me.conn.moveClient(otherId, privateId, null);
            other.await("being moved", () -> other.self().channelId == privateId);
            me.await("the move", () -> model.getClient(otherId).channelId == privateId);

            // A channel dropped at the top level after the Lobby.
            me.conn.moveChannel(shooters, 0, lobby.id);
            for (Recorder r : List.of(me, other)) {
                r.await("the channel move", () -> r.conn.getModel().buildTree().stream().map(c -> c.name).toList()
                        .equals(List.of("Lobby", "Shooters", "Private", "Games")));
            }
            assertEquals(List.of("Strategy"), games.children.stream().map(c -> c.name).toList());

            // Connecting subscribes to everything; the family entry covers the channel and its sub-channels.
            assertTrue(model.getChannel(strategy).subscribed && games.subscribed);
            me.conn.setChannelsSubscribed(games.familyIds(true), false);
            me.await("the family unsubscribed", () -> !games.subscribed && !model.getChannel(strategy).subscribed);
            assertTrue(lobby.subscribed);
            me.conn.setChannelsSubscribed(games.familyIds(false), true);
            me.await("the channel subscribed", () -> games.subscribed);
            assertFalse(model.getChannel(strategy).subscribed);
            assertFalse(me.events.stream().anyMatch(e -> e.startsWith("error Could not")
                    && !e.contains("invalid channel password")), me.events::toString);
        } finally {
            server.close();
        }
    }
}
