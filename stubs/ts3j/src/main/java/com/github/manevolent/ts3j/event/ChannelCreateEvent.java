// Stand-in for the protocol library, written for this client: only what the client calls.
package com.github.manevolent.ts3j.event;

import java.util.Map;

/** {@code notifychannelcreated}. */
public class ChannelCreateEvent extends BaseEvent {

    public ChannelCreateEvent(Map<String, String> map) {
        super(map);
    }

    public int getChannelId() { return getInt("cid"); }
}
