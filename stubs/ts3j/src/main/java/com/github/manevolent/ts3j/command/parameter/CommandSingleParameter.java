// Stand-in for the protocol library, written for this client: only what the client calls.
package com.github.manevolent.ts3j.command.parameter;

/** One {@code key=value} of a command row. */
public class CommandSingleParameter {

    private final String name;
    private final String value;

    public CommandSingleParameter(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() { return name; }
    public String getValue() { return value; }
}
