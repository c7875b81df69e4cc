package com.talravik.net;

import com.talravik.audio.VoiceInput;
import com.talravik.audio.desktop.AudioCapture;
import com.talravik.audio.desktop.AudioDevices;
import com.talravik.config.Settings;

import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandInServer;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Voice from one connection to another through the stand-in server: captured from PipeWire's
 * default source, Opus-encoded, relayed, decoded and played for the other side's sink.
 */
class VoiceTest {

    @TempDir Path dir;

    @Test
    void continuousVoiceMarksTheSpeakerTalkingUntilMutedOrDeafened() throws Exception {
        StandInServer server = Recorder.server(dir);
        try {
            Recorder listener = Recorder.connect(server.port(), "listener");
            Recorder speaker = Recorder.connect(server.port(), "speaker");
            int id = speaker.conn.getSelfClientId();
            String on = "talk " + id + " true", off = "talk " + id + " false";
            BooleanSupplier talking = () -> listener.events.lastIndexOf(on) > listener.events.lastIndexOf(off);
            // Switched live, as the Options dialog does, then the microphone is handed over.
            speaker.conn.getMicrophone().setMode(Settings.InputMode.CONTINUOUS);
            speaker.conn.setMicrophoneActive(true);

            listener.await("talking", talking);
            assertTrue(listener.conn.getModel().getClient(id).talking);
            speaker.await("own talking", () -> speaker.events.contains(on) && speaker.self().talking);

            // Muting ends the speech: the end marker reaches the listener.
            speaker.conn.setMicMuted(true);
            listener.await("end of speech", () -> !talking.getAsBoolean());
            assertFalse(listener.conn.getModel().getClient(id).talking);
            speaker.conn.setMicMuted(false);
            listener.await("talking again", talking);

            // The Options dialog's level meter opens and closes a second capture of the device, ten
            // times; the microphone keeps reading every frame.
            AtomicInteger frames = new AtomicInteger();
            speaker.conn.getMicrophone().setLevelListener(db -> frames.incrementAndGet());
            for (int i = 0; i < 10; i++) {
                AudioCapture meter = AudioDevices.openCapture(speaker.settings.inputDevice, 2);
                meter.start();
                Thread.sleep(200);
                meter.close();
            }
            int seen = frames.get();
            Thread.sleep(1000);
            // 50 frames a second; a stalled or starved capture reads none or half of them.
            assertTrue(frames.get() - seen >= 40, () -> (frames.get() - seen) + " frames in a second");

            // Muting the speaker locally, or deafening, silences a speaker that is still sending.
            listener.conn.getPlayback().setClientMuted(id, true);
            listener.await("locally muted", () -> !talking.getAsBoolean());
            listener.conn.getPlayback().setClientMuted(id, false);
            listener.await("unmuted", talking);
            listener.conn.setDeafened(true);
            listener.await("deafened", () -> !talking.getAsBoolean());
            Thread.sleep(300);
            assertFalse(listener.conn.getModel().getClient(id).talking);

            // Push-to-talk that also requires voice: neither the key alone nor voice alone sends.
            VoiceInput mic = speaker.conn.getMicrophone();
            BooleanSupplier sending = () -> speaker.events.lastIndexOf(on) > speaker.events.lastIndexOf(off);
            mic.setVadMode(Settings.VadMode.VOLUME_GATE);
            mic.setThresholdDb(-200);
            mic.setVadOverPtt(true);
            mic.setMode(Settings.InputMode.PUSH_TO_TALK);
            speaker.await("voice alone silent", () -> !sending.getAsBoolean());
            mic.setThresholdDb(10);
            mic.setPushToTalk(true);
            Thread.sleep(300);
            assertFalse(sending.getAsBoolean());
            mic.setThresholdDb(-200);
            speaker.await("key and voice", sending);

            speaker.conn.disconnectBlocking("Leaving");
            listener.conn.disconnectBlocking("Leaving");
        } finally {
            server.close();
        }
    }
}
