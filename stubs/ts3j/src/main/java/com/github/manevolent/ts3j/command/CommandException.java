// Stand-in for the protocol library, written for this client: only what the client calls.
package com.github.manevolent.ts3j.command;

/** An {@code error} reply with a non-zero id. */
public class CommandException extends Exception {

    private final int errorId;

    public CommandException(String message, int errorId) {
        super(message);
        this.errorId = errorId;
    }

    public int getErrorId() { return errorId; }
}
