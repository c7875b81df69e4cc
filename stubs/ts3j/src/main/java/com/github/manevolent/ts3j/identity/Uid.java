// Stand-in for the protocol library, written for this client: only what the client calls.
package com.github.manevolent.ts3j.identity;

import java.util.Base64;

/** The unique id of an identity: the SHA-1 of its public key string. */
public class Uid {

    private final byte[] hash;

    public Uid(byte[] hash) {
        this.hash = hash;
    }

    public String toBase64() {
        return Base64.getEncoder().encodeToString(hash);
    }
}
