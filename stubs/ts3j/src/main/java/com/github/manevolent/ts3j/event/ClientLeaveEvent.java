// Stand-in for the protocol library, written for this client: only what the client calls.
package com.github.manevolent.ts3j.event;

import java.util.Map;

/** {@code notifyclientleftview}: a client left the view. */
public class ClientLeaveEvent extends BaseEvent {

    public ClientLeaveEvent(Map<String, String> map) {
        super(map);
    }

    public int getClientId() { return getInt("clid"); }
    public int getClientFromId() { return getInt("cfid"); }
}
