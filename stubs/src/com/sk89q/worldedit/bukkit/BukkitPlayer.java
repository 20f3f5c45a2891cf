package com.sk89q.worldedit.bukkit;

/**
 * Stand-in for WorldEdit (not the real one): WorldEdit's view of a player.
 */
public record BukkitPlayer(String name) {
}
