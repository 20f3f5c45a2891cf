package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.craftbukkit.command.ServerCommandSender;

/**
 * Stand-in for Paper's API (not the real one): a player in the world. An operator has every
 * permission, any other player none.
 */
public final class Player extends ServerCommandSender {

    private Location location;
    /**
     * Starts as operator, unlike a joining Paper player.
     */
    private boolean op = true;

    public Player(String name, Location location) {
        super(name, "@" + name + ": ");
        this.location = location;
    }

    public World getWorld() {
        return location.getWorld();
    }

    public Location getLocation() {
        return location;
    }

    public void teleport(Location target) {
        location = target;
    }

    public void setOp(boolean value) {
        op = value;
    }

    @Override
    public boolean hasPermission(String permission) {
        return op;
    }
}
