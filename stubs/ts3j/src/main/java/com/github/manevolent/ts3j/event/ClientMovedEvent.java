// Stand-in for the protocol library, written for this client: only what the client calls.
package com.github.manevolent.ts3j.event;

import java.util.Map;

/** {@code notifyclientmoved}: a client changed channel. */
public class ClientMovedEvent extends BaseEvent {

    public ClientMovedEvent(Map<String, String> map) {
        super(map);
    }

    public int getClientId() { return getInt("clid"); }
    public int getTargetChannelId() { return getInt("ctid"); }
}
