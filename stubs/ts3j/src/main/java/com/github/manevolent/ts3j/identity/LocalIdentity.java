// Stand-in for the protocol library, written for this client: only what the client calls.
package com.github.manevolent.ts3j.identity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * An EC key pair (secp256r1) with its key offset. The security level is the number of leading
 * zero bits of SHA-1(public key string + decimal offset), counted byte by byte from each byte's
 * lowest bit upwards. Stored as an ini file whose {@code [Identity]} section holds the caller's
 * entries plus {@code public_key} (Base64 X.509), {@code private_key} (Base64 PKCS#8),
 * {@code key_offset} and {@code last_checked_key_offset}.
 */
public class LocalIdentity {

    private static final String SECTION = "[Identity]";

    private final PublicKey publicKey;
    private final PrivateKey privateKey;
    private long keyOffset;
    private long lastCheckedKeyOffset;

    private LocalIdentity(PublicKey publicKey, PrivateKey privateKey) {
        this.publicKey = publicKey;
        this.privateKey = privateKey;
    }

    /** Makes a new key pair and searches offsets from 0 until {@code securityLevel} is reached. */
    public static LocalIdentity generateNew(int securityLevel) throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair pair = generator.generateKeyPair();
        LocalIdentity identity = new LocalIdentity(pair.getPublic(), pair.getPrivate());
        byte[] publicKey = identity.getPublicKeyString().getBytes(StandardCharsets.US_ASCII);
        long offset = 0;
        while (securityLevel(publicKey, offset) < securityLevel) offset++;
        identity.keyOffset = offset;
        identity.lastCheckedKeyOffset = offset;
        return identity;
    }

    /** Base64 of the public key's X.509 encoding. */
    public String getPublicKeyString() {
        return Base64.getEncoder().encodeToString(publicKey.getEncoded());
    }

    public Uid getUid() {
        return new Uid(sha1().digest(getPublicKeyString().getBytes(StandardCharsets.US_ASCII)));
    }

    public long getKeyOffset() { return keyOffset; }
    public void setKeyOffset(long keyOffset) { this.keyOffset = keyOffset; }
    public long getLastCheckedKeyOffset() { return lastCheckedKeyOffset; }
    public void setLastCheckedKeyOffset(long lastCheckedKeyOffset) { this.lastCheckedKeyOffset = lastCheckedKeyOffset; }

    /** The security level at the stored key offset. */
    public int getSecurityLevel() {
        return securityLevel(getPublicKeyString().getBytes(StandardCharsets.US_ASCII), keyOffset);
    }

    /** Writes the ini: the {@code [Identity]} section with {@code entries} and the key material. */
    public void save(File file, Map<String, String> entries) throws IOException {
        try (Writer out = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            out.write(SECTION + "\n");
            for (Map.Entry<String, String> e : entries.entrySet()) {
                // A backslash is doubled: ini readers take it as an escape.
                out.write(e.getKey() + "=" + e.getValue().replace("\\", "\\\\") + "\n");
            }
            out.write("public_key=" + getPublicKeyString() + "\n");
            out.write("private_key=" + Base64.getEncoder().encodeToString(privateKey.getEncoded()) + "\n");
            out.write("key_offset=" + keyOffset + "\n");
            out.write("last_checked_key_offset=" + lastCheckedKeyOffset + "\n");
        }
    }

    public static LocalIdentity read(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            return read(in);
        }
    }

    /** Reads the key material of an ini written by {@link #save}; other entries are ignored. */
    public static LocalIdentity read(InputStream in) throws IOException {
        Map<String, String> values = new HashMap<>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        boolean inSection = false;
        for (String line; (line = reader.readLine()) != null; ) {
            line = line.trim();
            if (line.startsWith("[")) {
                inSection = line.equals(SECTION);
            } else if (inSection && line.indexOf('=') > 0) {
                int eq = line.indexOf('=');
                values.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        }
        if (!values.containsKey("public_key") || !values.containsKey("private_key")) {
            throw new IOException("No identity key in the file");
        }
        try {
            KeyFactory factory = KeyFactory.getInstance("EC");
            LocalIdentity identity = new LocalIdentity(
                    factory.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(values.get("public_key")))),
                    factory.generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(values.get("private_key")))));
            identity.keyOffset = Long.parseLong(values.getOrDefault("key_offset", "0"));
            identity.lastCheckedKeyOffset = Long.parseLong(values.getOrDefault("last_checked_key_offset", "0"));
            return identity;
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new IOException("Invalid identity key", e);
        }
    }

    private static int securityLevel(byte[] publicKey, long offset) {
        MessageDigest sha1 = sha1();
        sha1.update(publicKey);
        sha1.update(Long.toString(offset).getBytes(StandardCharsets.US_ASCII));
        int count = 0;
        for (byte b : sha1.digest()) {
            if (b == 0) {
                count += 8;
                continue;
            }
            for (int bit = 0; bit < 8 && (b & (1 << bit)) == 0; bit++) count++;
            return count;
        }
        return count;
    }

    private static MessageDigest sha1() {
        try {
            return MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e); // SHA-1 is mandated by the JVM spec
        }
    }
}
