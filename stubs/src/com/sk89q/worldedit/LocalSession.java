package com.sk89q.worldedit;

import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.regions.CuboidRegion;
import com.sk89q.worldedit.regions.Region;
import com.sk89q.worldedit.world.World;

/**
 * Stand-in for WorldEdit (not the real one): one player's cuboid selection.
 */
public final class LocalSession {

    private World world;
    private BlockVector3 pos1;
    private BlockVector3 pos2;

    /** Sets the first (index 1) or second corner; a corner in another world clears the other. */
    public void setPosition(int index, World inWorld, BlockVector3 position) {
        if (!inWorld.equals(world)) {
            pos1 = null;
            pos2 = null;
            world = inWorld;
        }
        if (index == 1) {
            pos1 = position;
        } else {
            pos2 = position;
        }
    }

    /** The selection in that world, or null while either corner is missing there. */
    public Region getSelection(World inWorld) {
        return inWorld.equals(world) && pos1 != null && pos2 != null ? new CuboidRegion(world, pos1, pos2) : null;
    }
}
