package com.talravik.net.filetransfer;

/**
 * A single entry in a channel's file list (either a file or a directory).
 */
public final class RemoteFile {

    private final String name;
    private final String parentPath;
    private final long size;
    private final boolean directory;
    /**
     * Seconds, taken as-is from the server's "datetime" field.
     */
    private final long lastModifiedEpochSec;

    public RemoteFile(String name, String parentPath, long size, boolean directory, long lastModifiedEpochSec) {
        this.name = name;
        // A null or empty parent is normalised to the root "/".
        this.parentPath = parentPath == null || parentPath.isEmpty() ? "/" : parentPath;
        this.size = size;
        this.directory = directory;
        this.lastModifiedEpochSec = lastModifiedEpochSec;
    }

    public String getName() {
        return name;
    }

    public String getParentPath() {
        return parentPath;
    }

    /** The absolute path of this entry inside the channel, e.g. {@code /dir/icon.png}. */
    public String getFullPath() {
        // Avoids a double slash: "/" + "a" gives "/a", while "/dir" + "a" gives "/dir/a".
        String base = parentPath.endsWith("/") ? parentPath : parentPath + "/";
        return base + name;
    }

    public long getSize() {
        return size;
    }

    public boolean isDirectory() {
        return directory;
    }

    public long getLastModifiedEpochSec() {
        return lastModifiedEpochSec;
    }
}
