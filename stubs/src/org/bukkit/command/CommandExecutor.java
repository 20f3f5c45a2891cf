package org.bukkit.command;

import org.jetbrains.annotations.NotNull;

/**
 * Stand-in for Paper's API (not the real one): runs a command.
 */
public interface CommandExecutor {

    boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args);
}
