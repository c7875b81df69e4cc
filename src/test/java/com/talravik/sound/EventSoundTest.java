package com.talravik.sound;

import com.github.manevolent.ts3j.identity.LocalIdentity;
import com.talravik.audio.desktop.DesktopAudioBackend;
import com.talravik.config.Settings;
import com.talravik.net.Recorder;
import com.talravik.net.TeamspeakConnection;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandInServer;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Sounds of the chosen pack for events that the stand-in server delivers. */
class EventSoundTest {

    @TempDir Path dir;

    @Test
    void aJoinAndAPokePlayThePackAndDeafenedOnlyTheImportantPoke() throws Exception {
        // getParent turns packs/mine/neutral into packs/mine, the pack root; creating the deeper
        // path first also makes the neutral folder that ${clientType} is expected to resolve to.
        Path pack = Files.createDirectories(dir.resolve("packs/mine/neutral")).getParent();
        Files.writeString(pack.resolve("settings.ini"), "[sounds]\n"
                + "client_connection_connected_current_channel = play(\"${clientType}/join.wav\")\n"
                + "other_received_poke = play(\"poke.wav\")\n");
        // One byte is enough, since the replacement player only records the file and never reads
        // it.
        Files.write(pack.resolve("neutral/join.wav"), new byte[] {1});
        Files.write(pack.resolve("poke.wav"), new byte[] {1});
        Settings settings = new Settings();
        // The settings name the folder that holds packs and the pack id inside it: packs and mine
        // here.
        settings.soundPackDir = pack.getParent().toString();
        settings.soundPack = "mine";
        SoundNotifier sounds = new SoundNotifier(settings);
        List<String> played = new CopyOnWriteArrayList<>();
        sounds.setPlayer(new SoundPlayer() {
            @Override public void play(File file, double volume) { played.add(pack.relativize(file.toPath()).toString()); }
            @Override public void shutdown() { }
        });

        // Server data goes in a subfolder so that it stays apart from the packs tree in the same
        // temp dir.
        StandInServer server = Recorder.server(dir.resolve("data"));
        try {
            Recorder ui = new Recorder();
            // The connection is built directly rather than through Recorder.connect, so that it
            // uses these settings and this notifier.
            TeamspeakConnection me = new TeamspeakConnection(settings, new DesktopAudioBackend(), ui, sounds);
            me.connect("127.0.0.1", server.port(), "me", "", LocalIdentity.generateNew(8));
            ui.awaitEvent("status Connected to");

            Recorder other = Recorder.connect(server.port(), "other");
            // equals rather than contains, so any extra sound besides other's join also fails the
            // wait.
            ui.await("the join sound", () -> played.equals(List.of("neutral/join.wav")));

            // Deafened, a join is silent but a poke is important and still sounds.
            me.setDeafened(true);
            // third joins while deafened; had that join sounded, played would hold a second join
            // entry before the poke, and the final assertEquals would fail.
            Recorder third = Recorder.connect(server.port(), "third");
            other.conn.poke(me.getSelfClientId(), "hi");
            ui.awaitEvent("poke other");
            ui.await("the poke sound", () -> played.size() > 1);
            assertEquals(List.of("neutral/join.wav", "poke.wav"), played);

            third.conn.disconnectBlocking("Leaving");
            other.conn.disconnectBlocking("Leaving");
            me.disconnectBlocking("Leaving");
        } finally {
            server.close();
        }
    }
}
