package com.talravik.audio.desktop;

import com.talravik.audio.desktop.pipewire.PipeWire;

import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

/**
 * Input/output device discovery and line construction. PipeWire is the
 * primary backend where present; raw javax.sound mixers are listed after the
 * PipeWire nodes.
 */
public final class AudioDevices {

    /**
     * Every line is opened at this rate, whether it goes through PipeWire or javax.sound.
     */
    public static final int SAMPLE_RATE = 48000;
    /** 20 ms at 48 kHz — one Opus frame. */
    public static final int FRAME_SIZE = 960;

    /** A selectable audio device. The pseudo-default is {@link #DEFAULT}; real
        devices carry a selection id plus a human-readable label. */
    public record Device(String id, String label) {
        /**
         * The empty id is what isDefault matches; a null id is treated the same way.
         */
        public static final Device DEFAULT = new Device("", "(System default)");

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * An 8-frame buffer for stereo is 960 * 2 bytes * 2 channels * 8 = 30720 bytes.
     */
    private static final int BUFFER_FRAMES = 8; // 160 ms line buffer

    /** Selection-id prefix for a PipeWire node (vs. a raw ALSA device). */
    private static final String PIPE_WIRE_PREFIX = "pw:";

    private AudioDevices() {}

    /** Format for the given channel count (1 = mono, 2 = stereo). */
    public static AudioFormat format(int channels) {
        // Arguments are 16-bit, signed and little-endian (bigEndian false), matching the
        // AudioCapture and AudioPlayback contracts.
        return new AudioFormat(SAMPLE_RATE, 16, channels, true, false);
    }

    /** Real capture devices: PipeWire source nodes plus ALSA capture lines. */
    public static List<Device> inputDevices() {
        return devices(TargetDataLine.class, false);
    }

    /** Real playback devices: PipeWire sink nodes plus ALSA playback lines. */
    public static List<Device> outputDevices() {
        return devices(SourceDataLine.class, true);
    }

    /**
     * Builds a device list preceded by the system default. PipeWire nodes are
     * listed first (their sink/source side matching {@code wantSink}); the raw
     * ALSA mixers follow.
     */
    private static List<Device> devices(Class<?> lineClass, boolean wantSink) {
        List<Device> devices = new ArrayList<>();
        devices.add(Device.DEFAULT);

        for (PipeWire.Node n : PipeWire.nodes()) {
            if (n.sink() == wantSink) {
                devices.add(new Device(PIPE_WIRE_PREFIX + n.name(), n.description()));
            }
        }

        Line.Info anyFormat = new Line.Info(lineClass);
        for (Mixer.Info mi : AudioSystem.getMixerInfo()) {
            String name = mi.getName();
            // "[default]" mixers are skipped because the DEFAULT entry already stands for the
            // system default.
            if (name == null || name.isEmpty() || isDefaultMixer(name)) continue;
            if (!AudioSystem.getMixer(mi).isLineSupported(anyFormat)) continue;
            // PipeWire ids carry the "pw:" prefix, so this only drops a mixer name already listed.
            if (devices.stream().anyMatch(d -> d.id().equals(name))) continue;
            // Distinguish the raw ALSA entries from the PipeWire nodes above.
            devices.add(new Device(name, "ALSA: " + name));
        }
        return devices;
    }

    private static boolean isDefaultMixer(String mixerName) {
        return mixerName.endsWith("[default]");
    }

    /**
     * Opens a capture line: through PipeWire when the selection is a PipeWire
     * node (or the default and PipeWire runs), otherwise via javax.sound.
     */
    public static AudioCapture openCapture(String deviceId, int preferredChannels)
            throws LineUnavailableException {
        if (usePipeWire(deviceId)) {
            try {
                return PipeWire.openCapture("TS3J Microphone", pipeWireNode(deviceId),
                        SAMPLE_RATE, clampChannels(preferredChannels));
            } catch (Exception e) {
                // An explicitly chosen PipeWire node has no javax.sound equivalent, so its failure
                // is fatal. Only the default falls through.
                if (isPipeWireDevice(deviceId)) {
                    throw unavailable(true, deviceId, e);
                }
                // the default is unavailable through PipeWire: fall back to javax.sound below
            }
        }
        return new JavaSoundCapture(open(TargetDataLine.class, deviceId, preferredChannels));
    }

    /**
     * Opens a playback line: through PipeWire when the selection is a PipeWire
     * node (or the default and PipeWire runs), otherwise via javax.sound — the
     * playback twin of {@link #openCapture}.
     */
    public static AudioPlayback openPlayback(String deviceId, int preferredChannels)
            throws LineUnavailableException {
        if (usePipeWire(deviceId)) {
            try {
                return PipeWire.openPlayback("TS3J Playback", pipeWireNode(deviceId),
                        SAMPLE_RATE, clampChannels(preferredChannels));
            } catch (Exception e) {
                // As with capture, a failed default falls through to javax.sound below.
                if (isPipeWireDevice(deviceId)) {
                    throw unavailable(false, deviceId, e);
                }
            }
        }
        return new JavaSoundPlayback(open(SourceDataLine.class, deviceId, preferredChannels));
    }

    private static boolean usePipeWire(String deviceId) {
        // A "pw:" id while PipeWire is unavailable goes to javax.sound. There findMixer returns
        // null, so the system default line opens instead.
        return (isPipeWireDevice(deviceId) || isDefault(deviceId)) && PipeWire.isAvailable();
    }

    private static boolean isDefault(String deviceId) {
        return deviceId == null || deviceId.isEmpty();
    }

    private static boolean isPipeWireDevice(String deviceId) {
        return deviceId != null && deviceId.startsWith(PIPE_WIRE_PREFIX);
    }

    private static String pipeWireNode(String deviceId) {
        // The default selection passes an empty node name.
        return isPipeWireDevice(deviceId) ? deviceId.substring(PIPE_WIRE_PREFIX.length()) : "";
    }

    private static int clampChannels(int channels) {
        // Clamp examples: 0 becomes 1 and 5 becomes 2.
        return Math.max(1, Math.min(MAX_CHANNELS, channels));
    }

    /**
     * Opens a capture/playback line honouring the requested channel
     * preference, falling back to the other channel count when the hardware
     * can't deliver it.
     */
    private static <T extends DataLine> T open(Class<T> lineClass, String deviceId,
                               int preferredChannels) throws LineUnavailableException {
        Mixer mixer = findMixer(deviceId, lineClass);
        Exception failure = null;
        for (int channels : channelOrder(preferredChannels)) {
            AudioFormat fmt = format(channels);
            DataLine.Info info = new DataLine.Info(lineClass, fmt);
            try {
                T line = lineClass.cast(mixer != null ? mixer.getLine(info)
                                                      : AudioSystem.getLine(info));
                // The buffer holds BUFFER_FRAMES Opus frames at the channel count being tried.
                openLine(line, fmt, FRAME_SIZE * Short.BYTES * fmt.getChannels() * BUFFER_FRAMES);
                return line;
            } catch (Exception e) {
                // Only the last attempt's failure is kept as the cause.
                failure = e;
            }
        }
        // The selected device can't open as mono or stereo at all.
        throw unavailable(lineClass == TargetDataLine.class, deviceId, failure);
    }

    private static LineUnavailableException unavailable(boolean capture, String deviceId,
            Exception failure) {
        LineUnavailableException e = new LineUnavailableException("No usable "
                + (capture ? "capture" : "playback") + " line for "
                + (isDefault(deviceId) ? "the system default" : deviceId));
        if (failure != null) {
            e.initCause(failure);
        }
        return e;
    }

    private static void openLine(DataLine line, AudioFormat fmt, int bufferSize)
            throws LineUnavailableException {
        if (line instanceof TargetDataLine target) {
            target.open(fmt, bufferSize);
        } else {
            ((SourceDataLine) line).open(fmt, bufferSize);
        }
    }

    /** Channel counts to try in order of preference: the requested depth first,
        then the other of mono/stereo. */
    private static int[] channelOrder(int preferred) {
        // A preference of 2 or more gives {2, 1}. Anything lower, including 0 or a negative value,
        // tries mono first.
        return preferred >= MAX_CHANNELS ? new int[] {MAX_CHANNELS, 1}
                                         : new int[] {1, MAX_CHANNELS};
    }

    /** A PipeWire-backed selection is not a javax.sound device — it has no
        mixer; it is opened through {@link PipeWire} instead. */
    private static Mixer findMixer(String deviceId, Class<?> lineClass) {
        if (isDefault(deviceId) || isPipeWireDevice(deviceId)) return null;
        Line.Info anyFormat = new Line.Info(lineClass);
        for (Mixer.Info mi : AudioSystem.getMixerInfo()) {
            // Names must match exactly. The first matching mixer that supports this line class
            // wins.
            if (deviceId.equals(mi.getName())) {
                Mixer mixer = AudioSystem.getMixer(mi);
                if (mixer.isLineSupported(anyFormat)) return mixer;
            }
        }
        // The error message from open still names the requested id, even though the default line
        // was tried.
        return null; // fall back to the system default rather than failing hard
    }

    /** The largest channel count a line is opened with (stereo). */
    public static final int MAX_CHANNELS = 2;
}
