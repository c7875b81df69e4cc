// Stand-in for the protocol library, written for this client: only what the client calls.
package com.github.manevolent.ts3j.command;

import com.github.manevolent.ts3j.command.parameter.CommandSingleParameter;
import com.github.manevolent.ts3j.protocol.ProtocolRole;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A command of one row, or one row of a reply. {@link #toString()} is its wire line:
 * {@code name key=value key=value} with the query escapes.
 */
public class SingleCommand {

    private final String name;
    private final List<CommandSingleParameter> parameters;

    public SingleCommand(String name, ProtocolRole role, CommandSingleParameter... parameters) {
        this.name = name;
        this.parameters = new ArrayList<>(Arrays.asList(parameters));
    }

    public void add(CommandSingleParameter parameter) {
        parameters.add(parameter);
    }

    /** The parameters by name, in the order they were added. */
    public Map<String, String> toMap() {
        Map<String, String> map = new LinkedHashMap<>();
        for (CommandSingleParameter p : parameters) map.put(p.getName(), p.getValue());
        return map;
    }

    @Override
    public String toString() {
        String row = row();
        return row.isEmpty() ? name : name + " " + row;
    }

    /** The parameters as one escaped row, without the name. */
    String row() {
        StringBuilder sb = new StringBuilder();
        for (CommandSingleParameter p : parameters) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(escape(p.getName())).append('=').append(escape(p.getValue()));
        }
        return sb.toString();
    }

    private static String escape(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '\\' -> sb.append("\\\\");
                case '/' -> sb.append("\\/");
                case ' ' -> sb.append("\\s");
                case '|' -> sb.append("\\p");
                case '\n' -> sb.append("\\n");
                case '\r' -> sb.append("\\r");
                case '\t' -> sb.append("\\t");
                default -> sb.append(c);
            }
        }
        return sb.toString();
    }
}
