// Stand-in for the protocol library, written for this client: only what the client calls.
package com.github.manevolent.ts3j.event;

import java.util.Map;

/** A {@code notify...} row without an event class of its own. */
public class UnknownTeamspeakEvent extends BaseEvent {

    private final String command;

    public UnknownTeamspeakEvent(String command, Map<String, String> map) {
        super(map);
        this.command = command;
    }

    /** The notify name, e.g. {@code notifyconnectioninfo}. */
    public String getCommand() { return command; }
}
