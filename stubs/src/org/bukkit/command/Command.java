package org.bukkit.command;

/**
 * Stand-in for Paper's API (not the real one): a named command.
 */
public class Command {

    private final String name;

    protected Command(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
