// Stand-in for the protocol library, written for this client: only what the client calls.
package com.github.manevolent.ts3j.event;

import java.util.Map;

/** {@code notifyservergrouplist}: one server group. */
public class ServerGroupListEvent extends BaseEvent {

    public ServerGroupListEvent(Map<String, String> map) {
        super(map);
    }
}
