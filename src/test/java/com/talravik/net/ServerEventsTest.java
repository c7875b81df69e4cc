package com.talravik.net;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandInServer;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Changes typed on the server's console reach the trees of every connected client. */
class ServerEventsTest {

    @TempDir Path dir;

    @Test
    void typedChannelAndServerChangesShowUpInBothTrees() throws Exception {
        StandInServer server = Recorder.server(dir);
        try {
            Recorder me = Recorder.connect(server.port(), "me");
            Recorder other = Recorder.connect(server.port(), "other");
            ServerModel model = me.conn.getModel();
            int games = model.findChannelByPath("Games").id, shooters = model.findChannelByPath("Games/Shooters").id;
            int otherId = other.conn.getSelfClientId();
            // Puts other inside Games so that deleting Games later has a client in it to send
            // elsewhere.
            other.conn.joinChannel(games, null);
            me.await("the join", () -> model.getClient(otherId).channelId == games);

            // Created under Games, right after Shooters.
            assertEquals("ok", server.console("channelcreate channel_name=New\\sRoom cpid=" + games
                    + " channel_order=" + shooters));
            // Both recorders are checked because each holds its own model, and channel_order
            // naming Shooters is what places New Room between Shooters and Strategy.
            for (Recorder r : List.of(me, other)) {
                r.await("the new channel", () -> tree(r).equals("[Lobby, Private, Games[Shooters, New Room, Strategy]]"));
            }
            int created = model.findChannelByPath("Games/New Room").id;
            assertEquals("ok", server.console("channeledit cid=" + created + " channel_name=Renamed"));
            other.await("the edit", () -> other.conn.getModel().getChannel(created).name.equals("Renamed"));
            assertEquals("ok", server.console("serveredit virtualserver_name=Elsewhere"));
            other.await("the server name", () -> other.conn.getModel().getServerName().equals("Elsewhere"));
            assertEquals("ok", server.console("setclientchannelgroup cgid=5 cid=" + games + " clid=" + otherId));
            // The group change targets other but is polled on me's model, so it must reach a
            // client other than the one it concerns.
            me.await("the channel group", () -> model.getClient(otherId).channelGroupId == 5);

            // Deleting Games takes its sub-channels along and sends the client inside to the default channel.
            assertEquals("ok", server.console("channeldelete cid=" + games));
            for (Recorder r : List.of(me, other)) {
                // me never left the channel it joined into, so its channel serves as the default.
                // Both conditions are polled together because the delete and the move may arrive
                // as separate updates.
                r.await("the delete", () -> tree(r).equals("[Lobby, Private]")
                        && r.conn.getModel().getClient(otherId).channelId == me.self().channelId);
            }
        } finally {
            server.close();
        }
    }

    /** The channel tree of {@code r}'s model as names, sub-channels in brackets. */
    private static String tree(Recorder r) {
        return names(r.conn.getModel().buildTree()).toString();
    }

    private static List<String> names(List<ChannelNode> channels) {
        // A channel with children gets their list appended, so Games with two children prints as
        // Games[Shooters, Strategy], while a leaf prints as just its name.
        return channels.stream().map(c -> c.name + (c.children.isEmpty() ? "" : names(c.children))).toList();
    }
}
