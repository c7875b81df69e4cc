// Stand-in for the protocol library, written for this client: only what the client calls.
package com.github.manevolent.ts3j.command;

import com.github.manevolent.ts3j.protocol.ProtocolRole;

import java.util.List;

/** A command of several rows, sent as one line with {@code |} between the rows. */
public class MultiCommand {

    private final String name;
    private final List<SingleCommand> rows;

    public MultiCommand(String name, ProtocolRole role, List<SingleCommand> rows) {
        this.name = name;
        this.rows = rows;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(name);
        for (int i = 0; i < rows.size(); i++) {
            sb.append(i == 0 ? " " : "|").append(rows.get(i).row());
        }
        return sb.toString();
    }
}
