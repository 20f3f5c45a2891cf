package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

/**
 * Stand-in for Paper's API (not the real one): whoever runs a command.
 */
public interface CommandSender extends Audience {

    String getName();

    boolean hasPermission(String permission);
}
