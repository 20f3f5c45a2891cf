package org.bukkit.command;

import org.bukkit.craftbukkit.command.ServerCommandSender;

/**
 * Stand-in for Paper's API (not the real one): the server console, which has every permission.
 */
public final class ConsoleCommandSender extends ServerCommandSender {

    public ConsoleCommandSender() {
        super("CONSOLE", "");
    }

    @Override
    public boolean hasPermission(String permission) {
        return true;
    }
}
