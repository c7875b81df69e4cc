// Stand-in for the protocol library, written for this client: only what the client calls.
package com.github.manevolent.ts3j.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

/** Password hashing as the server compares it. */
public final class Ts3Crypt {

    private Ts3Crypt() {
    }

    /** Base64 of the SHA-1 of the UTF-8 password. */
    public static String hashPassword(String password) {
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            return Base64.getEncoder().encodeToString(sha1.digest(password.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e); // SHA-1 is mandated by the JVM spec
        }
    }
}
