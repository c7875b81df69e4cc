// Stand-in for the protocol library, written for this client: only what the client calls.
package com.github.manevolent.ts3j.api;

import java.util.Arrays;
import java.util.Map;

/** A client row of {@code clientlist} or {@code clientinfo}. */
public class Client {

    private final Map<String, String> map;

    public Client(Map<String, String> map) {
        this.map = map;
    }

    public int getId() { return Integer.parseInt(map.get("clid")); }
    public String getNickname() { return map.get("client_nickname"); }
    public int getChannelId() { return Integer.parseInt(map.get("cid")); }
    public int getType() { return Integer.parseInt(map.get("client_type")); }
    public int getTalkPower() { return Integer.parseInt(map.get("client_talk_power")); }
    public boolean isInputMuted() { return "1".equals(map.get("client_input_muted")); }
    public boolean isOutputMuted() { return "1".equals(map.get("client_output_muted")); }
    public boolean isAway() { return "1".equals(map.get("client_away")); }
    public String getUniqueIdentifier() { return map.get("client_unique_identifier"); }
    public int getChannelGroupId() { return Integer.parseInt(map.get("client_channel_group_id")); }
    public String getPlatform() { return map.get("client_platform"); }
    public String getVersion() { return map.get("client_version"); }
    public long getIdleTime() { return Long.parseLong(map.get("client_idle_time")); }
    public String getIp() { return map.get("connection_client_ip"); }
    public String get(String key) { return map.get(key); }
    public Map<String, String> getMap() { return map; }

    /** The comma separated {@code client_servergroups} as ids. */
    public int[] getServerGroups() {
        String s = map.get("client_servergroups");
        if (s.isEmpty()) return new int[0];
        return Arrays.stream(s.split(",")).mapToInt(Integer::parseInt).toArray();
    }
}
