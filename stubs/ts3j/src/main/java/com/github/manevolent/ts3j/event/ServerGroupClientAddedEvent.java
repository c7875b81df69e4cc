// Stand-in for the protocol library, written for this client: only what the client calls.
package com.github.manevolent.ts3j.event;

import java.util.Map;

/** {@code notifyservergroupclientadded}: a client got a server group. */
public class ServerGroupClientAddedEvent extends BaseEvent {

    public ServerGroupClientAddedEvent(Map<String, String> map) {
        super(map);
    }

    public int getClientId() { return getInt("clid"); }
    public String getName() { return get("name"); }
}
