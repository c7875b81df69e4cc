package com.talravik.config;

import com.github.manevolent.ts3j.identity.LocalIdentity;

import java.io.File;

/** One managed identity: a stable id, a display name, and the loaded key (backed by a file). */
public final class IdentityEntry {

    private final String id;
    private final File file;
    private final LocalIdentity identity;
    private String name;

    /**
     * Package-private: only IdentityStore builds entries, keeping the id equal to the file name
     * stem.
     */
    IdentityEntry(String id, String name, File file, LocalIdentity identity) {
        this.id = id;
        this.name = name;
        this.file = file;
        this.identity = identity;
    }

    public String getId() { return id; }
    public String getName() { return name; }
    /**
     * Package-private so the name is changed only through IdentityStore.rename, which also
     * rewrites the file.
     */
    void setName(String name) { this.name = name; }
    public File getFile() { return file; }
    public LocalIdentity getIdentity() { return identity; }

    /** The base64 unique identifier of the identity. */
    public String getUniqueId() {
        // Computed from the key on every call, not cached.
        return identity.getUid().toBase64();
    }

    public int getSecurityLevel() {
        return identity.getSecurityLevel();
    }

    @Override
    public String toString() {
        // Lists show the name rather than the id.
        return name;
    }
}
