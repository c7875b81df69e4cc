// Stand-in for the protocol library, written for this client: only what the client calls.
package com.github.manevolent.ts3j.event;

import java.util.Map;

/** {@code notifyclientupdated}: a client changed some of its fields. */
public class ClientUpdatedEvent extends BaseEvent {

    public ClientUpdatedEvent(Map<String, String> map) {
        super(map);
    }

    public int getClientId() { return getInt("clid"); }
}
