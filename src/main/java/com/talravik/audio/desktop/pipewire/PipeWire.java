package com.talravik.audio.desktop.pipewire;

import com.talravik.audio.desktop.AudioCapture;
import com.talravik.audio.desktop.AudioPlayback;

import java.util.List;

/**
 * Gateway to the PipeWire backend: availability, node enumeration and factories for the platform
 * audio interfaces.
 *
 * <p>The queries degrade to an empty or unavailable answer when PipeWire is not present; the
 * factories throw {@link IllegalStateException} instead.
 */
public final class PipeWire {

    /**
     * A public copy of a session node's name, description and sink flag.
     */
    public record Node(String name, String description, boolean sink) {}

    private PipeWire() {}

    public static boolean isAvailable() {
        return PipeWireSession.get() != null;
    }

    public static String version() {
        if (!isAvailable()) {
            return null;
        }
        try {
            return PipeWireLibrary.libraryVersion();
        } catch (Throwable t) {
            return null;
        }
    }

    public static List<Node> nodes() {
        PipeWireSession session = PipeWireSession.get();
        if (session == null) {
            return List.of();
        }
        // The list is unmodifiable.
        return session.nodes().stream().map(n -> new Node(n.name(), n.description(), n.sink())).toList();
    }

    public static AudioCapture openCapture(String name, String targetNode, int rate, int channels) {
        return new PipeWireCapture(session(), name, targetNode, rate, channels);
    }

    public static AudioPlayback openPlayback(String name, String targetNode, int rate, int channels) {
        return new PipeWirePlayback(session(), name, targetNode, rate, channels);
    }

    /**
     * Factories fail fast instead of returning null.
     */
    private static PipeWireSession session() {
        PipeWireSession session = PipeWireSession.get();
        if (session == null) {
            throw new IllegalStateException("PipeWire is not available");
        }
        return session;
    }
}
