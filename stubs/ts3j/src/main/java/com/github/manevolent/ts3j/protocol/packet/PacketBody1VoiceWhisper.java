// Stand-in for the protocol library, written for this client: only what the client calls.
package com.github.manevolent.ts3j.protocol.packet;

import com.github.manevolent.ts3j.enums.CodecType;

/** A whispered voice frame (the stand-in server never sends one). */
public class PacketBody1VoiceWhisper {

    private final int clientId;
    private final CodecType codecType;
    private final byte[] codecData;

    public PacketBody1VoiceWhisper(int clientId, CodecType codecType, byte[] codecData) {
        this.clientId = clientId;
        this.codecType = codecType;
        this.codecData = codecData;
    }

    public int getClientId() { return clientId; }
    public CodecType getCodecType() { return codecType; }
    public byte[] getCodecData() { return codecData; }
}
