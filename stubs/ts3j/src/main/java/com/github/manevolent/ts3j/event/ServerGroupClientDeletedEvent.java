// Stand-in for the protocol library, written for this client: only what the client calls.
package com.github.manevolent.ts3j.event;

import java.util.Map;

/** {@code notifyservergroupclientdeleted}: a client lost a server group. */
public class ServerGroupClientDeletedEvent extends BaseEvent {

    public ServerGroupClientDeletedEvent(Map<String, String> map) {
        super(map);
    }
}
