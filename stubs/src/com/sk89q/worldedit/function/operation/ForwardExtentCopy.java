package com.sk89q.worldedit.function.operation;

import com.sk89q.worldedit.EditSession;
import com.sk89q.worldedit.extent.clipboard.Clipboard;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.regions.Region;

/**
 * Stand-in for WorldEdit (not the real one): copies a region's blocks from a world into a
 * clipboard, the region's minimum corner landing at the given position.
 */
public final class ForwardExtentCopy implements Operation {

    private final EditSession source;
    private final Region region;
    private final Clipboard destination;
    private final BlockVector3 to;

    public ForwardExtentCopy(EditSession source, Region region, Clipboard destination, BlockVector3 to) {
        this.source = source;
        this.region = region;
        this.destination = destination;
        this.to = to;
    }

    @Override
    public void run() {
        BlockVector3 offset = to.subtract(region.getMinimumPoint());
        for (BlockVector3 position : region) {
            destination.setBlock(position.add(offset), source.getBlock(position));
        }
    }
}
