// Stand-in for the protocol library, written for this client: only what the client calls.
package com.github.manevolent.ts3j.protocol;

/** The side that sends a command. */
public enum ProtocolRole {
    CLIENT,
    SERVER
}
