// Stand-in for the protocol library, written for this client: only what the client calls.
package com.github.manevolent.ts3j.event;

import java.util.Map;

/** {@code notifychanneledited}. */
public class ChannelEditedEvent extends BaseEvent {

    public ChannelEditedEvent(Map<String, String> map) {
        super(map);
    }
}
