package com.torvario.model;

import org.jetbrains.annotations.NotNull;

/**
 * Represents the box of blocks an arena covers in one world.
 * Both corners are inclusive, so the region from 0,0,0 to 9,4,3 holds 10x5x4 = 200 blocks.
 */
public final class ArenaRegion {

    private final String worldName;
    private final int minX;
    private final int minY;
    private final int minZ;
    private final int maxX;
    private final int maxY;
    private final int maxZ;

    /**
     * Creates a new region. The corners may be given in any order; each axis keeps its smaller
     * value as the minimum and its larger one as the maximum.
     *
     * @param worldName the world name
     * @param x1 first corner x
     * @param y1 first corner y
     * @param z1 first corner z
     * @param x2 second corner x
     * @param y2 second corner y
     * @param z2 second corner z
     */
    public ArenaRegion(@NotNull final String worldName, final int x1, final int y1, final int z1,
                       final int x2, final int y2, final int z2) {
        this.worldName = worldName;
        // Sorting each axis here lets every other method assume min is at most max; corners 9,68,3
        // and 0,64,0 give a minimum of 0,64,0.
        this.minX = Math.min(x1, x2);
        this.minY = Math.min(y1, y2);
        this.minZ = Math.min(z1, z2);
        this.maxX = Math.max(x1, x2);
        this.maxY = Math.max(y1, y2);
        this.maxZ = Math.max(z1, z2);
    }

    @NotNull
    public String getWorldName() {
        return worldName;
    }

    public int getMinX() {
        return minX;
    }

    public int getMinY() {
        return minY;
    }

    public int getMinZ() {
        return minZ;
    }

    public int getMaxX() {
        return maxX;
    }

    public int getMaxY() {
        return maxY;
    }

    public int getMaxZ() {
        return maxZ;
    }

    /**
     * Gets the number of blocks in the region.
     *
     * @return the volume in blocks
     */
    public long getVolume() {
        // The cast widens the first factor, so the whole product is computed in long;
        // 3000x256x3000 = 2,304,000,000 would overflow an int.
        return (long) (maxX - minX + 1) * (maxY - minY + 1) * (maxZ - minZ + 1);
    }

    /**
     * Gets the size along each axis, e.g. "10x5x4".
     *
     * @return the size string
     */
    @NotNull
    public String getSizeString() {
        // Each side adds 1 because both corners are inclusive: 0 to 9 is 10 blocks.
        return (maxX - minX + 1) + "x" + (maxY - minY + 1) + "x" + (maxZ - minZ + 1);
    }

    /**
     * Gets the centre of the region, e.g. "4.5, 66.0, 1.5" for 0,64,0 to 9,68,3.
     *
     * @return the centre string
     */
    @NotNull
    public String getCenterString() {
        return String.format("%.1f, %.1f, %.1f", (minX + maxX) / 2.0, (minY + maxY) / 2.0, (minZ + maxZ) / 2.0);
    }

    /**
     * Checks if this region shares at least one block with another in the same world.
     *
     * @param other the other region
     * @return true if the regions overlap
     */
    public boolean overlaps(@NotNull final ArenaRegion other) {
        // World names must match exactly, case included. The comparisons are inclusive, so sharing
        // one layer of blocks counts, while maxX 9 beside minX 10 does not.
        return worldName.equals(other.worldName)
                && minX <= other.maxX && maxX >= other.minX
                && minY <= other.maxY && maxY >= other.minY
                && minZ <= other.maxZ && maxZ >= other.minZ;
    }

    /**
     * Gets the distance from a point to the nearest block of the region; 0 inside it.
     *
     * @param x the x coordinate
     * @param y the y coordinate
     * @param z the z coordinate
     * @return the distance in blocks
     */
    public double getDistanceFrom(final int x, final int y, final int z) {
        // The gap on an axis is 0 when the coordinate lies inside that range; for x 14 and maxX 9
        // it is 5.
        final int dx = Math.max(0, Math.max(minX - x, x - maxX));
        final int dy = Math.max(0, Math.max(minY - y, y - maxY));
        final int dz = Math.max(0, Math.max(minZ - z, z - maxZ));
        // Widening to double before squaring keeps large gaps from overflowing int.
        return Math.sqrt((double) dx * dx + (double) dy * dy + (double) dz * dz);
    }

    /**
     * Checks if a point lies within the given distance of the region.
     *
     * @param x the x coordinate
     * @param y the y coordinate
     * @param z the z coordinate
     * @param radius the distance in blocks
     * @return true if the distance is at most the radius
     */
    public boolean isWithinDistance(final int x, final int y, final int z, final int radius) {
        // The radius is inclusive: a point exactly 5 blocks out is within radius 5.
        return getDistanceFrom(x, y, z) <= radius;
    }

    @Override
    @NotNull
    public String toString() {
        return "ArenaRegion{" + worldName + ", " + minX + "," + minY + "," + minZ
                + " to " + maxX + "," + maxY + "," + maxZ + '}';
    }
}
