// Stand-in for the protocol library, written for this client: only what the client calls.
package com.github.manevolent.ts3j.api;

import java.util.Map;

/** The fields of a {@code notifystartdownload}/{@code notifystartupload} event. */
public class FileTransferParameters {

    private final Map<String, String> map;

    public FileTransferParameters(Map<String, String> map) {
        this.map = map;
    }

    public String getFileTransferKey() { return map.get("ftkey"); }
    public String getFileServerHost() { return map.get("ip"); }
    public int getFileServerPort() { return Integer.parseInt(map.get("port")); }
    public long getFileSize() { return getLong("size"); }
    public long getLong(String key) { return Long.parseLong(map.get(key)); }
    public Map<String, String> getMap() { return map; }
}
