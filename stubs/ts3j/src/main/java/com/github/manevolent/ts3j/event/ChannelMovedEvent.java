// Stand-in for the protocol library, written for this client: only what the client calls.
package com.github.manevolent.ts3j.event;

import java.util.Map;

/** {@code notifychannelmoved}. */
public class ChannelMovedEvent extends BaseEvent {

    public ChannelMovedEvent(Map<String, String> map) {
        super(map);
    }
}
