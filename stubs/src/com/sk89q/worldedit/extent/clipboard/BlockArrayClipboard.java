package com.sk89q.worldedit.extent.clipboard;

import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.regions.Region;

/**
 * Stand-in for WorldEdit (not the real one): a clipboard holding one block type for each position
 * of its region, air until set.
 */
public final class BlockArrayClipboard implements Clipboard {

    private final Region region;
    private final String[] blocks;

    public BlockArrayClipboard(Region region) {
        this.region = region;
        this.blocks = new String[Math.toIntExact(region.getVolume())];
    }

    @Override
    public Region getRegion() {
        return region;
    }

    @Override
    public String getBlock(BlockVector3 position) {
        String type = blocks[index(position)];
        return type != null ? type : org.bukkit.World.AIR;
    }

    @Override
    public void setBlock(BlockVector3 position, String type) {
        blocks[index(position)] = type;
    }

    /**
     * Positions outside the region are not checked, unlike WorldEdit, where they read as air and
     * setting them is ignored.
     */
    private int index(BlockVector3 position) {
        BlockVector3 offset = position.subtract(region.getMinimumPoint());
        BlockVector3 size = region.getMaximumPoint().subtract(region.getMinimumPoint()).add(BlockVector3.at(1, 1, 1));
        return (offset.x() * size.y() + offset.y()) * size.z() + offset.z();
    }
}
