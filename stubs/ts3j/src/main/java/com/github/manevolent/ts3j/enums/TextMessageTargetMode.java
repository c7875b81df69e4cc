// Stand-in for the protocol library, written for this client: only what the client calls.
package com.github.manevolent.ts3j.enums;

/** Target of a text message, by the wire's {@code targetmode} 1, 2 and 3. */
public enum TextMessageTargetMode {
    CLIENT,
    CHANNEL,
    SERVER
}
