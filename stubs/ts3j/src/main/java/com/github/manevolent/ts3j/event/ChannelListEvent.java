// Stand-in for the protocol library, written for this client: only what the client calls.
package com.github.manevolent.ts3j.event;

import java.util.Map;

/** {@code notifychannellist}: one channel of the list sent after connecting. */
public class ChannelListEvent extends BaseEvent {

    public ChannelListEvent(Map<String, String> map) {
        super(map);
    }

    public int getChannelId() { return getInt("cid"); }
}
