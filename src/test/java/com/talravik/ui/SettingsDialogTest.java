/*
 * Tests SettingsDialog with two sound packs written to a temp folder, voice input and output
 * replaced by proxies that log every call, and a SoundNotifier whose player only records file
 * names. The first dialog changes mode, codec and playback volume, checks that they reach the
 * audio at once, plays the selected pack's test and poke sounds and presses OK. Afterwards both
 * the settings object and Settings.load() must hold the choices. A second dialog previews other
 * values and presses Cancel, which must send the saved values back to the audio. Controls are
 * found by walking the component tree by type and by button text prefix.
 */
package com.talravik.ui;

import com.talravik.audio.OpusParameters;
import com.talravik.audio.VoiceInput;
import com.talravik.audio.VoiceOutput;
import com.talravik.config.Settings;
import com.talravik.sound.SoundEvent;
import com.talravik.sound.SoundNotifier;
import com.talravik.sound.SoundPlayer;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JSlider;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SettingsDialogTest {

    /**
     * JUnit creates this folder fresh for the test; settings.soundPackDir points at it.
     */
    @TempDir Path packs;

    /** A pack folder {@code id} whose test sound and poke sound are {@code id}.wav and poke.wav. */
    private void pack(String id, String name) throws Exception {
        Path dir = Files.createDirectories(packs.resolve(id));
        // The name under [info] is what the pack combo shows, for example "Z Pack" for zpack.
        Files.writeString(dir.resolve("settings.ini"), "[info]\nname=" + name + "\n[sounds]\n"
                + "special_sound_test = play(\"" + id + ".wav\")\nother_received_poke = play(\"poke.wav\")\n");
        // One byte is enough because the test's player only records file names and never reads the
        // file.
        Files.write(dir.resolve(id + ".wav"), new byte[] {1});
        Files.write(dir.resolve("poke.wav"), new byte[] {1});
    }

    /** Records each call on the interface as {@code method=argument}. */
    private static <T> T recorder(Class<T> type, List<Object> calls) {
        // Logs the method name, or name=first argument in its string form. An OpusParameters
        // argument is also stored as the object itself so its fields can be checked. Returning
        // null only works for methods that return void or an object; a primitive return type would
        // make the proxy call throw NullPointerException.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, args) -> {
            calls.add(args == null ? m.getName() : m.getName() + "=" + args[0]);
            if (args != null && args[0] instanceof OpusParameters o) calls.add(o);
            return null;
        }));
    }

    /**
     * Depth-first over every nested Container, in child order; get(0) and get(1) below rely on
     * that order.
     */
    private static <T extends Component> List<T> all(Container root, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) found.add(type.cast(c));
            if (c instanceof Container k) found.addAll(all(k, type));
        }
        return found;
    }

    private static AbstractButton button(Container root, String text) {
        // Takes the first match in tree order and throws NoSuchElementException when no button's
        // text starts with the prefix.
        return all(root, AbstractButton.class).stream().filter(b -> b.getText().startsWith(text)).findFirst().orElseThrow();
    }

    @Test
    void controlsReachTheLiveAudioAndOkSavesTheChosenPack() throws Exception {
        pack("apack", "A Pack");
        pack("zpack", "Z Pack");
        Settings settings = new Settings();
        settings.soundPackDir = packs.toString();
        settings.soundPack = "zpack";
        SoundNotifier sounds = new SoundNotifier(settings);
        List<String> played = new ArrayList<>();
        sounds.setPlayer(new SoundPlayer() {
            @Override public void play(File file, double volume) { played.add(file.getName()); }
            @Override public void shutdown() { }
        });
        List<Object> mic = new ArrayList<>(), out = new ArrayList<>();
        // A one-element array so the lambda can set it; it turns true only if the dialog runs the
        // apply callback.
        boolean[] applied = {false};

        SwingUtilities.invokeAndWait(() -> {
            SettingsDialog d = new SettingsDialog(null, settings, recorder(VoiceInput.class, mic),
                    recorder(VoiceOutput.class, out), sounds, () -> applied[0] = true);
            // Live: mode, codec and playback volume reach the audio before OK.
            button(d, "Continuous").doClick();
            button(d, "Music codec").doClick();
            // Setting 50 is expected to arrive as setMasterVolume=0.5, that is, slider value /
            // 100.
            all(d, JSlider.class).get(1).setValue(50);   // playback volume
            assertTrue(mic.contains("setMode=CONTINUOUS"), mic::toString);
            assertTrue(mic.stream().anyMatch(c -> c instanceof OpusParameters o && o.music));
            assertTrue(out.contains("setMasterVolume=0.5"), out::toString);

            // The saved pack is shown, and Test and Play sound its files.
            JComboBox<?> packCombo = all(d, JComboBox.class).stream()
                    .filter(c -> String.valueOf(c.getSelectedItem()).endsWith("Pack")).findFirst().orElseThrow();
            // The pack combo is the one whose selected item ends in "Pack"; both pack names do.
            assertEquals("Z Pack", packCombo.getSelectedItem().toString());
            button(d, "Test").doClick();
            JTable table = all(d, JTable.class).get(0);
            for (int row = 0; row < table.getRowCount(); row++) {
                if (table.getValueAt(row, 1).equals(SoundEvent.OTHER_RECEIVED_POKE.label())) {
                    table.setRowSelectionInterval(row, row);
                }
            }
            button(d, "Play").doClick();
            // Test plays the pack's special_sound_test file, zpack.wav, and Play plays the file of
            // the selected row, poke.wav; any other sound would make the list longer.
            assertEquals(List.of("zpack.wav", "poke.wav"), played);

            button(d, "OK").doClick();
        });
        // invokeAndWait has returned, so the OK handler has finished by now.
        assertTrue(applied[0]);
        assertEquals("zpack", settings.soundPack);
        assertEquals(0.5, settings.outputVolume);
        assertTrue(settings.music);
        // Reads the settings back from storage, which checks that OK saved them and did not only
        // change the object in memory.
        Settings saved = Settings.load();
        assertEquals(Settings.InputMode.CONTINUOUS, saved.inputMode);
        assertEquals("zpack", saved.soundPack);

        // Cancel puts the previewed live audio back to the saved settings.
        SwingUtilities.invokeAndWait(() -> {
            SettingsDialog d = new SettingsDialog(null, settings, recorder(VoiceInput.class, mic),
                    recorder(VoiceOutput.class, out), sounds, null);
            // Would send setMasterVolume=1.0; Cancel must then send 0.5 again.
            all(d, JSlider.class).get(1).setValue(100);
            button(d, "Push-To-Talk").doClick();
            button(d, "Cancel").doClick();
        });
        // mic and out still hold the first dialog's calls too, so only the latest matching call
        // counts.
        assertEquals("setMasterVolume=0.5", last(out, "setMasterVolume"));
        assertEquals("setMode=CONTINUOUS", last(mic, "setMode="));
        // The previewed 1.0 must not have been saved.
        assertEquals(0.5, Settings.load().outputVolume);
    }

    private static Object last(List<Object> calls, String prefix) {
        // reduce keeps the later element each time, so the result is the last match;
        // String.valueOf lets the logged OpusParameters objects be tested against the prefix as
        // well.
        return calls.stream().filter(c -> String.valueOf(c).startsWith(prefix)).reduce((a, b) -> b).orElseThrow();
    }
}
