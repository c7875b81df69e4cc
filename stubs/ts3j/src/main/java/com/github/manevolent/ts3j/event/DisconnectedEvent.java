// Stand-in for the protocol library, written for this client: only what the client calls.
package com.github.manevolent.ts3j.event;

import java.util.Map;

/** The connection ended: dropped, closed by the server, or by {@code disconnect()}/{@code close()}. */
public class DisconnectedEvent extends BaseEvent {

    public DisconnectedEvent(Map<String, String> map) {
        super(map);
    }

    public String getReasonMessage() { return get("reasonmsg"); }
}
