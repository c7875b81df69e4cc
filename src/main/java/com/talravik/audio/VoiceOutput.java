package com.talravik.audio;

import com.github.manevolent.ts3j.protocol.packet.PacketBody0Voice;
import com.github.manevolent.ts3j.protocol.packet.PacketBody1VoiceWhisper;

import java.util.function.BiConsumer;

/**
 * Platform-specific playback of incoming voice. The platform backend
 * implements this.
 */
public interface VoiceOutput {

    /** Decode an incoming voice packet and play it for its sender. */
    void handleVoice(PacketBody0Voice p);

    /** Handle a whispered voice packet. */
    void handleWhisper(PacketBody1VoiceWhisper p);

    /**
     * Master playback volume applied to incoming voice.
     */
    void setMasterVolume(double volume);

    /**
     * The deafened state set here is what isDeafened reads back.
     */
    void setDeafened(boolean deafened);

    boolean isDeafened();

    /** Per-client local mute. */
    void setClientMuted(int clientId, boolean muted);

    /**
     * Reports the per-client mute state set through setClientMuted.
     */
    boolean isClientMuted(int clientId);

    /** Selected output device id ({@code ""} = system default). */
    void setOutputDevice(String deviceId);

    /** Release a speaker's playback resources. */
    void removeClient(int clientId);

    /** Stop everything and release all resources. */
    void shutdown();

    /**
     * Listener notified of talk-state changes for other clients:
     * {@code (clientId, true)} = they started talking,
     * {@code (clientId, false)} = they stopped.
     */
    void setTalkListener(BiConsumer<Integer, Boolean> listener);
}
