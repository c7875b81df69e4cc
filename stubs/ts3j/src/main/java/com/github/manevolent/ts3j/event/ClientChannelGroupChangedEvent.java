// Stand-in for the protocol library, written for this client: only what the client calls.
package com.github.manevolent.ts3j.event;

import java.util.Map;

/** {@code notifyclientchannelgroupchanged}. */
public class ClientChannelGroupChangedEvent extends BaseEvent {

    public ClientChannelGroupChangedEvent(Map<String, String> map) {
        super(map);
    }

    public int getClientId() { return getInt("clid"); }
    public int getChannelGroupId() { return getInt("cgid"); }
}
