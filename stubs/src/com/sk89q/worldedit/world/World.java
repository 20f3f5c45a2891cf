package com.sk89q.worldedit.world;

/**
 * Stand-in for WorldEdit (not the real one): WorldEdit's view of a server world.
 */
public record World(org.bukkit.World bukkitWorld) {
}
