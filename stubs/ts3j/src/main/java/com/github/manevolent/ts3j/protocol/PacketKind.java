// Stand-in for the protocol library, written for this client: only what the client calls.
package com.github.manevolent.ts3j.protocol;

/** Kinds of lines counted in the statistics: voice lines, keep-alive lines, and everything else. */
public enum PacketKind {
    SPEECH,
    KEEPALIVE,
    COMMAND
}
