package com.talravik.net;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandInServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Channel, server and private messages, sent by one client and received by the other. */
class ChatTest {

    @TempDir Path dir;

    @Test
    void messagesOfAllThreeScopesArriveOnceWithTheirMarkup() throws Exception {
        StandInServer server = Recorder.server(dir);
        try {
            Recorder me = Recorder.connect(server.port(), "me");
            Recorder other = Recorder.connect(server.port(), "other");
            String markup = "[b]hi | you[/b] \\o/ [URL=channel://3/Games]Games[/URL] https://example.org/a?b=c";

            me.conn.sendChannelMessage(markup);
            other.awaitEvent("chat CHANNEL me: " + markup);
            me.conn.sendServerMessage("to all");
            other.awaitEvent("chat SERVER me: to all");
            other.conn.sendPrivateMessage(me.conn.getSelfClientId(), "just you");
            me.awaitEvent("chat PRIVATE other: just you");

            // A channel message stays in its channel; the server message still reaches everyone.
            Recorder third = Recorder.connect(server.port(), "third");
            int games = other.conn.getModel().findChannelByPath("Games").id;
            other.conn.joinChannel(games, null);
            me.await("the join", () -> me.conn.getModel().getClient(other.conn.getSelfClientId()).channelId == games);
            me.conn.sendChannelMessage("lobby only");
            third.awaitEvent("chat CHANNEL me: lobby only");
            me.conn.sendServerMessage("everyone");
            other.awaitEvent("chat SERVER me: everyone");
            assertTrue(other.events.stream().noneMatch(e -> e.contains("lobby only")), other.events::toString);
            // Our own messages come back from the server and are not shown a second time.
            assertEquals(1, me.events.stream().filter(e -> e.startsWith("chat")).count(), me.events::toString);
        } finally {
            server.close();
        }
    }
}
