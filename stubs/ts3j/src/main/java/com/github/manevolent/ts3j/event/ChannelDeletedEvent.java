// Stand-in for the protocol library, written for this client: only what the client calls.
package com.github.manevolent.ts3j.event;

import java.util.Map;

/** {@code notifychanneldeleted}. */
public class ChannelDeletedEvent extends BaseEvent {

    public ChannelDeletedEvent(Map<String, String> map) {
        super(map);
    }

    public int getChannelId() { return getInt("cid"); }
}
