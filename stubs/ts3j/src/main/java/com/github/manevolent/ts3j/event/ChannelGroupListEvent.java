// Stand-in for the protocol library, written for this client: only what the client calls.
package com.github.manevolent.ts3j.event;

import java.util.Map;

/** {@code notifychannelgrouplist}: one channel group. */
public class ChannelGroupListEvent extends BaseEvent {

    public ChannelGroupListEvent(Map<String, String> map) {
        super(map);
    }
}
