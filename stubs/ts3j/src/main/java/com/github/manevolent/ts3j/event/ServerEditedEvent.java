// Stand-in for the protocol library, written for this client: only what the client calls.
package com.github.manevolent.ts3j.event;

import java.util.Map;

/** {@code notifyserveredited}. */
public class ServerEditedEvent extends BaseEvent {

    public ServerEditedEvent(Map<String, String> map) {
        super(map);
    }
}
