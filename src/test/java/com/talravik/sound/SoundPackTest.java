/*
 * Checks how SoundPack reads a pack folder and how SoundPacks discovers packs in a folder, then
 * fires an event through a SoundNotifier set to the chosen pack. The pack helper writes a folder
 * holding a settings file and a neutral/poke.wav, the file most rules point at. An event maps to a
 * script only when its key names a known event and its action is play or say. File lookups resolve
 * inside the pack folder and give null for an absent file.
 */
package com.talravik.sound;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.talravik.config.Settings;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SoundPackTest {

    @TempDir
    Path root;

    private File pack(String folder, String ini) throws IOException {
        Path dir = Files.createDirectories(root.resolve(folder));
        // Spelled in a different case from the settings.ini that EventSoundTest writes, so loading
        // has to find the file under either spelling.
        Files.writeString(dir.resolve("Settings.INI"), ini);
        Files.createDirectories(dir.resolve("neutral"));
        Files.write(dir.resolve("neutral/poke.wav"), new byte[] {'R', 'I', 'F', 'F'});
        return dir.toFile();
    }

    @Test
    void parsesInfoAndRulesKeyedInAnyCase() throws IOException {
        // Section names and keys differ in case from the event names, and the say argument itself
        // contains '=', which must stay part of the value.
        SoundPack pack = SoundPack.load(pack("my_pack", String.join("\n",
                "; a comment",
                "[Info]",
                "Name = \"Test Pack\"",
                "author=Someone",
                "[sounds]",
                "other_received_poke = play(\"${clientType}/poke.wav\")",
                "Server_Error = say(\"error = ${text}\")",
                "CONNECTION_CONNECTED = play(\"missing.wav\")",
                "CONNECTION_DISCONNECTED = beep(\"neutral/poke.wav\")",
                "NOT_AN_EVENT = play(\"neutral/poke.wav\")")));

        assertEquals("my_pack", pack.id());
        assertEquals("Test Pack", pack.name());
        assertEquals("Test Pack", pack.toString());
        assertEquals("Someone", pack.author());
        // A pack without a version reports an empty string, not null.
        assertEquals("", pack.version());

        SoundScript poke = pack.script(SoundEvent.OTHER_RECEIVED_POKE);
        assertEquals(new SoundScript(SoundScript.Kind.PLAY, "${clientType}/poke.wav"), poke);
        assertEquals(new SoundScript(SoundScript.Kind.SAY, "error = ${text}"),
                pack.script(SoundEvent.SERVER_ERROR));
        // Neither play nor say: no rule.
        assertNull(pack.script(SoundEvent.CONNECTION_DISCONNECTED));
        assertNull(pack.script(SoundEvent.STATUS_SET_AWAY));

        assertEquals(root.resolve("my_pack/neutral/poke.wav").toFile(), pack.file("neutral/poke.wav"));
        // CONNECTION_CONNECTED does have a rule, but it names a file the pack lacks, so file gives
        // null.
        assertNull(pack.file(pack.script(SoundEvent.CONNECTION_CONNECTED).argument()));
    }

    @Test
    void folderWithoutSettingsIsNoPack() throws IOException {
        File dir = Files.createDirectories(root.resolve("plain")).toFile();
        Files.write(dir.toPath().resolve("poke.wav"), new byte[] {1});
        // Without a settings file, load returns null even though the folder holds a sound.
        assertNull(SoundPack.load(dir));
        // Without a name the folder's name stands in.
        assertEquals("unnamed", SoundPack.load(pack("unnamed", "")).name());
    }

    @Test
    void packInExtraFolderIsFoundAndPlayedForAnEvent() throws IOException {
        pack("zeta", "[info]\nname=Zeta\n[sounds]\nOTHER_RECEIVED_POKE=play(\"${clientType}/poke.wav\")");
        pack("alpha", "[info]\nname=alpha\n");
        Files.createDirectories(root.resolve("not_a_pack"));

        // null is passed for the first folder and root for the extra one. The result is filtered
        // to the three names because packs from elsewhere may also be listed. not_a_pack has no
        // settings file, so it must be absent, and alpha must come before zeta.
        List<SoundPack> packs = SoundPacks.findAll(null, root.toString());
        assertEquals(List.of("alpha", "zeta"), packs.stream().map(SoundPack::id)
                .filter(id -> id.equals("alpha") || id.equals("zeta") || id.equals("not_a_pack")).toList());

        Settings settings = new Settings();
        settings.soundPackDir = root.toString();
        settings.soundPack = "zeta";
        settings.soundVolume = 0.5;
        SoundNotifier notifier = new SoundNotifier(settings);
        List<File> played = new ArrayList<>();
        notifier.setPlayer(new SoundPlayer() {
            @Override public void play(File file, double volume) { played.add(file); }
            @Override public void shutdown() { }
        });
        // zeta has no rule for STATUS_SET_AWAY, so only the poke plays, as zeta/neutral/poke.wav
        // once ${clientType} is resolved.
        notifier.fire(SoundEvent.OTHER_RECEIVED_POKE, false);
        notifier.fire(SoundEvent.STATUS_SET_AWAY, false);
        assertEquals(List.of(root.resolve("zeta/neutral/poke.wav").toFile()), played);
    }
}
