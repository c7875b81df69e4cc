// Stand-in for the protocol library, written for this client: only what the client calls.
package com.github.manevolent.ts3j.enums;

/** Codec of a voice frame; its name travels as the {@code codec} value of a voice line. */
public enum CodecType {
    OPUS_VOICE,
    OPUS_MUSIC
}
