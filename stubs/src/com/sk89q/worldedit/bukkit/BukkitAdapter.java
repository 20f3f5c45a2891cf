package com.sk89q.worldedit.bukkit;

import com.sk89q.worldedit.world.World;

import org.bukkit.entity.Player;

/**
 * Stand-in for WorldEdit (not the real one): turns server players and worlds into WorldEdit's.
 */
public final class BukkitAdapter {

    private BukkitAdapter() {
    }

    public static BukkitPlayer adapt(Player player) {
        return new BukkitPlayer(player.getName());
    }

    public static World adapt(org.bukkit.World world) {
        return new World(world);
    }
}
