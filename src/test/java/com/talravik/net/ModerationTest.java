/*
 * Plays each client-menu action of "me" against "other" on a local test server, awaiting the
 * effect on the target before the next step, so the server sees the steps in a fixed order. A
 * third client is connected only for the ban, since "other" has already left by then. The last
 * check shows that none of these actions caused an error event for "me".
 */
package com.talravik.net;

import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandInServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** What the client menu does to another client: poke, connection info, kick from channel and server, ban. */
class ModerationTest {

    @TempDir Path dir;

    @Test
    void pokeInfoKicksAndABanReachTheTargetWithTheirReasons() throws Exception {
        StandInServer server = Recorder.server(dir);
        try {
            Recorder me = Recorder.connect(server.port(), "me");
            Recorder other = Recorder.connect(server.port(), "other");
            // The id is taken once, as it is still needed after "other" has left the server.
            int otherId = other.conn.getSelfClientId();

            me.conn.poke(otherId, "wake up");
            other.awaitEvent("poke me: wake up");

            // Another client's connection info: client info plus the server's counters of its connection.
            ConnectionStats s = connectionInfo(me, otherId);
            assertFalse(s.self);
            assertEquals("other", s.nickname);
            assertEquals("127.0.0.1", s.ip);
            assertEquals("3.6.2 [Build: 1690193193]", s.version);
            // Zero connected time is allowed for a client that has only just joined, while the
            // handshake has already exchanged packets; the message lambda is only built on
            // failure.
            assertTrue(s.connectedTimeMs >= 0 && s.packetsReceivedTotal > 0, () -> s.packetsReceivedTotal + "");
            assertTrue(s.kind(ConnectionStats.Kind.KEEPALIVE).packetsReceived > 0);
            assertTrue(s.kind(ConnectionStats.Kind.CONTROL).packetsSent > 0);
            // Asking about one's own client sets the self flag and reports a ping.
            ConnectionStats own = connectionInfo(me, me.conn.getSelfClientId());
            assertTrue(own.self && own.pingMs >= 0 && own.kind(ConnectionStats.Kind.KEEPALIVE).packetsSent > 0);

            // Kicked from a channel: back to the default channel, still on the server.
            int games = me.conn.getModel().findChannelByPath("Games").id, lobby = me.self().channelId;
            other.conn.joinChannel(games, null);
            // Without this wait the kick could reach the server while "other" is still in that
            // channel, and the later check would pass without a kick.
            me.await("the join", () -> me.conn.getModel().getClient(otherId).channelId == games);
            me.conn.kickFromChannel(otherId, "not here");
            other.await("the channel kick", () -> other.self().channelId == lobby);
            assertTrue(other.conn.isConnected());

            // Kicked from the server: the kicked client is told why.
            me.conn.kickFromServer(otherId, "bye now");
            other.awaitEvent("disconnected bye now");
            // The model returns null for a client once it has left.
            me.await("the leave", () -> me.conn.getModel().getClient(otherId) == null);

            // Banned: told why, and the same identity is refused afterwards.
            Recorder banned = Recorder.connect(server.port(), "banned");
            me.conn.banClient(banned.conn.getSelfClientId(), 0, "spam");
            banned.awaitEvent("disconnected spam");
            // The same recorder reconnects with the same identity, so the server can match it to
            // the ban and report the reason as an error event.
            banned.conn.connect("127.0.0.1", server.port(), "banned", "", banned.conn.getIdentity());
            banned.awaitEvent("error Connection failed: you are banned: spam");
            // Only the events of "me" are checked; the expected refusal is recorded by the banned
            // client.
            assertFalse(me.events.stream().anyMatch(e -> e.startsWith("error")), me.events::toString);
        } finally {
            server.close();
        }
    }

    /**
     * Turns the callback into a future; the 10 s bound makes a missing answer fail with a timeout
     * instead of hanging the test.
     */
    private static ConnectionStats connectionInfo(Recorder r, int clientId) throws Exception {
        CompletableFuture<ConnectionStats> stats = new CompletableFuture<>();
        r.conn.requestConnectionInfo(clientId, stats::complete);
        return stats.get(10, TimeUnit.SECONDS);
    }
}
