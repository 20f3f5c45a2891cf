package com.sk89q.worldedit;

import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.world.World;

/**
 * Stand-in for WorldEdit (not the real one): reads and changes a world's blocks, failing once more
 * blocks are changed than its limit allows.
 */
public final class EditSession implements AutoCloseable {

    private final World world;
    private int blockChangeLimit = -1;
    private int changed;

    EditSession(World world) {
        this.world = world;
    }

    /** A negative limit is no limit. */
    public void setBlockChangeLimit(int limit) {
        blockChangeLimit = limit;
    }

    public String getBlock(BlockVector3 position) {
        return world.bukkitWorld().getBlock(position.x(), position.y(), position.z());
    }

    public void setBlock(BlockVector3 position, String type) {
        if (blockChangeLimit >= 0 && ++changed > blockChangeLimit) {
            // Real WorldEdit throws MaxChangedBlocksException here, not IllegalStateException.
            throw new IllegalStateException("Max blocks changed in an operation reached (" + blockChangeLimit + ")");
        }
        world.bukkitWorld().setBlock(position.x(), position.y(), position.z(), type);
    }

    @Override
    public void close() {
    }
}
