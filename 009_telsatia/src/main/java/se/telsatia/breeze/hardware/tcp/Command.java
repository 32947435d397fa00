/*
 * Builds a named request with an id and an ordered list of key/value arguments, and renders it
 * either as a flat JSON object for sending or as readable "name key=value" text. The constructors
 * that take no id draw one from UniqueUID. Argument turns a File into its absolute path and an
 * enum into its name before storing it. Equality compares the name and the arguments in order but
 * not the id, so a command built with a generated id can equal one built independently in a test.
 */
package se.telsatia.breeze.hardware.tcp;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;

import se.telsatia.breeze.common.util.UniqueUID;

public class Command {

    private final String commandName;

    /**
     * Written to the JSON as "Id" but left out of equals and toString.
     */
    private final String id;

    /**
     * Kept in insertion order, which equals and getArguments both depend on.
     */
    private final List<Argument> arguments = new ArrayList<>();

    public Command(String commandName, Argument... args) {
        this(commandName, UniqueUID.getUniqueId(), args);
    }

    public Command(String commandName, String id, Argument... args) {
        this.commandName = commandName;
        this.id = id;
        for (Argument argument : args) {
            addArgument(argument);
        }
    }

    public Command(String commandName, List<Argument> args) {
        this(commandName, UniqueUID.getUniqueId(), args);
    }

    public Command(String commandName, String id, List<Argument> args) {
        this.commandName = commandName;
        this.id = id;
        for (Argument argument : args) {
            addArgument(argument);
        }
    }

    public String getId() {
        return id;
    }

    public void addArgument(Argument argument) {
        this.arguments.add(argument);
    }

    /**
     * "Command" and "Id" go in first, so an argument using either key overwrites them, since
     * JSONObject.put replaces existing keys. Example: Command("Stop", "7", Argument("CameraId",
     * 0)) gives an object holding Command=Stop, Id=7 and CameraId=0, in whatever key order
     * JSONObject prints.
     */
    public String toJsonString() {
        JSONObject obj = new JSONObject();
        obj.put("Command", commandName);
        obj.put("Id", id);
        for (Argument argument : arguments) {
            obj.put(argument.argument, argument.value);
        }
        return obj.toString();
    }

    @Override
    public String toString() {
        // The id is omitted, so the example above prints "Stop CameraId=0".
        return String.format("%s %s", commandName, getArguments());
    }

    @Override
    public boolean equals(Object obj) {
        Command cmd = ((Command) obj);
        // A different name or a different argument count fails at once, before any argument is
        // compared.
        if (!cmd.commandName.equals(this.commandName)
                || cmd.arguments.size() != this.arguments.size()) {
            return false;
        }
        // Arguments are compared pairwise by position, so the same arguments in a different order
        // are not equal.
        for (int i = 0; i < arguments.size(); ++i) {
            if (!arguments.get(i).equals(cmd.arguments.get(i))) {
                return false;
            }
        }
        return true;
    }

    public String getCommandName() {
        return commandName;
    }

    public String getArguments() {
        // Joins each argument's "key=value" with single spaces and gives an empty string when
        // there are no arguments.
        return String.join(" ", arguments.stream().map(Argument::toString).collect(Collectors.toList()));
    }

    public static class Argument {
        private final String argument;
        private final Object value;

        public Argument(String argument, File file) {
            // A null file gives a null value rather than failing.
            this(argument, file != null ? file.getAbsolutePath() : null);
        }

        public Argument(Enum key, Object value) {
            this(key.name(), value);
        }

        public Argument(String argument, Enum value) {
            this(argument, value.name());
        }

        public Argument(String argument, Object value) {
            this.argument = argument;
            this.value = value;
        }

        public String getArgument() {
            return argument;
        }

        public Object getValue() {
            return value;
        }

        @Override
        public boolean equals(Object obj) {
            Argument cmd = ((Argument) obj);
            // Both key and value must match with equals, so an Integer 0 value does not equal a
            // Long 0 value.
            return cmd.argument.equals(this.argument) && cmd.value.equals(this.value);
        }

        @Override
        public String toString() {
            return String.format("%s=%s", argument, value);
        }
    }

    /**
     * Holds arguments in the order given and lets callers iterate them with for-each.
     */
    public static class ArgumentList implements Iterable<Argument> {
        private final List<Argument> list = new ArrayList<>();

        public ArgumentList(Argument... arguments) {
            Collections.addAll(list, arguments);
        }

        @Override
        public Iterator<Argument> iterator() {
            return list.iterator();
        }

        public void add(Argument argument) {
            list.add(argument);
        }
    }
}
