// Stand-in for the protocol library, written for this client: only what the client calls.
package com.github.manevolent.ts3j.audio;

import com.github.manevolent.ts3j.enums.CodecType;

/** Source of encoded voice frames, asked by the socket every 20 ms. */
public interface Microphone {

    /** @return true while there is speech to send. */
    boolean isReady();

    /** Codec of the frames that {@link #provide()} returns. */
    CodecType getCodec();

    /** The next encoded frame; empty when none is ready. */
    byte[] provide();
}
