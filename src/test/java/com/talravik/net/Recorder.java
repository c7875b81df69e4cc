package com.talravik.net;

import com.github.manevolent.ts3j.identity.LocalIdentity;
import com.talravik.audio.desktop.DesktopAudioBackend;
import com.talravik.config.Settings;
import com.talravik.sound.SoundNotifier;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import standin.server.StandInServer;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * Test helper: a {@link ConnectionListener} that records every callback as a line, and a
 * {@link TeamspeakConnection} joined to it the way a server tab joins them.
 */
public final class Recorder implements ConnectionListener {

    public final List<String> events = new CopyOnWriteArrayList<>();
    public final Settings settings = new Settings();
    public final TeamspeakConnection conn =
            new TeamspeakConnection(settings, new DesktopAudioBackend(), this, new SoundNotifier(settings));

    /** The stand-in server seeded from {@code stubs/ts3j/seed.txt}, on free loopback ports. */
    public static StandInServer server(Path dataDir) throws IOException {
        return StandInServer.start(0, 0, dataDir.toFile(), new File("stubs/ts3j/seed.txt"));
    }

    /** Connects as {@code nickname} to the stand-in server on {@code port} and waits for the channel tree. */
    public static Recorder connect(int port, String nickname) throws Exception {
        Recorder r = new Recorder();
        r.conn.connect("127.0.0.1", port, nickname, "", LocalIdentity.generateNew(8));
        r.await("connected", () -> r.conn.isConnected() && r.conn.getModel().getClient(r.conn.getSelfClientId()) != null
                && r.events.contains("status Connected to " + r.conn.getModel().getServerName()));
        return r;
    }

    /** Our own entry in the model. */
    public ClientEntry self() {
        return conn.getModel().getClient(conn.getSelfClientId());
    }

    /** Waits up to 10 s for {@code condition}. */
    public void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what + "; events: " + events);
            Thread.sleep(20);
        }
    }

    /** Waits for an event line starting with {@code prefix}. */
    public void awaitEvent(String prefix) throws InterruptedException {
        await(prefix, () -> events.stream().anyMatch(e -> e.startsWith(prefix)));
    }

    @Override public void onStatus(String message) { events.add("status " + message); }
    @Override public void onConnected() { events.add("connected"); }
    @Override public void onDisconnected(String reason) { events.add("disconnected " + reason); }
    @Override public void onModelChanged() { }
    @Override public void onInfoUpdated() { events.add("info"); }
    @Override public void onIconsUpdated() { events.add("icons"); }
    @Override public void onChat(ChatScope scope, int fromClientId, String fromName, String message) {
        events.add("chat " + scope + " " + fromName + ": " + message);
    }
    @Override public void onTalkStateChanged(int clientId, boolean talking) { events.add("talk " + clientId + " " + talking); }
    @Override public void onError(String message) { events.add("error " + message); }
    @Override public void onPoke(String fromName, String message) { events.add("poke " + fromName + ": " + message); }
}
