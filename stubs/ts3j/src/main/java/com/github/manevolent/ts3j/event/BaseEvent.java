// Stand-in for the protocol library, written for this client: only what the client calls.
package com.github.manevolent.ts3j.event;

import java.util.Map;

/** An event: one row of a {@code notify...} line, by key. */
public class BaseEvent {

    private final Map<String, String> map;

    public BaseEvent(Map<String, String> map) {
        this.map = map;
    }

    public String get(String key) { return map.get(key); }
    public int getInt(String key) { return Integer.parseInt(map.get(key)); }
    public boolean getBoolean(String key) { return "1".equals(map.get(key)); }
    public Map<String, String> getMap() { return map; }
    public int getInvokerId() { return getInt("invokerid"); }
    public String getInvokerName() { return get("invokername"); }
}
