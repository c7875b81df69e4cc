// Stand-in for the protocol library, written for this client: only what the client calls.
package com.github.manevolent.ts3j.command;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

/** The pending reply of a command: its rows, or the error it ended with. */
public class CommandFuture {

    private final CompletableFuture<List<SingleCommand>> reply;

    public CommandFuture(CompletableFuture<List<SingleCommand>> reply) {
        this.reply = reply;
    }

    /** Waits for the reply; throws the {@link CommandException} of an error reply. */
    public void complete() throws CommandException, IOException, InterruptedException {
        get();
    }

    /** Waits for the reply and returns its rows. */
    public Iterable<SingleCommand> get() throws CommandException, IOException, InterruptedException {
        try {
            return reply.get();
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof CommandException ce) throw ce;
            if (cause instanceof IOException io) throw io;
            throw new IOException(cause);
        }
    }
}
