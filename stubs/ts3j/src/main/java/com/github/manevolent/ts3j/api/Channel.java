// Stand-in for the protocol library, written for this client: only what the client calls.
package com.github.manevolent.ts3j.api;

import java.util.Map;

/** A channel row of {@code channellist} or {@code channelinfo}. */
public class Channel {

    private final Map<String, String> map;

    public Channel(Map<String, String> map) {
        this.map = map;
    }

    public int getId() { return Integer.parseInt(map.get("cid")); }
    public String getName() { return map.get("channel_name"); }
    public int getParentChannelId() { return Integer.parseInt(map.get("pid")); }
    public int getOrder() { return Integer.parseInt(map.get("channel_order")); }
    public String getTopic() { return map.get("channel_topic"); }
    public boolean hasPassword() { return "1".equals(map.get("channel_flag_password")); }
    public boolean isPermanent() { return "1".equals(map.get("channel_flag_permanent")); }
    public int getMaxClients() { return Integer.parseInt(map.get("channel_maxclients")); }
    public String get(String key) { return map.get(key); }
    public Map<String, String> getMap() { return map; }
}
