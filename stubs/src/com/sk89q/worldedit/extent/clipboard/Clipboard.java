package com.sk89q.worldedit.extent.clipboard;

import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.regions.Region;

/**
 * Stand-in for WorldEdit (not the real one): copied blocks, by their position in the region.
 */
public interface Clipboard {

    Region getRegion();

    String getBlock(BlockVector3 position);

    void setBlock(BlockVector3 position, String type);
}
