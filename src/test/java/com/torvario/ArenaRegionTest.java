/*
 * Tests ArenaRegion on its own, with no server: corner ordering, inclusive block counts, overlap
 * and distance.
 */
package com.torvario;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvario.model.ArenaRegion;

import org.junit.jupiter.api.Test;

class ArenaRegionTest {

    /**
     * The corners are given largest first, and the constructor still yields 0,64,0 to 9,68,3.
     */
    private final ArenaRegion pit = new ArenaRegion("world", 9, 68, 3, 0, 64, 0);

    @Test
    void cornersInAnyOrderCountBlocksInclusively() {
        assertEquals(0, pit.getMinX());
        assertEquals(68, pit.getMaxY());
        assertEquals(200, pit.getVolume());
        assertEquals("10x5x4", pit.getSizeString());
        // A one-block region has volume 1, because each axis counts max-min+1.
        assertEquals(1, new ArenaRegion("world", 5, 5, 5, 5, 5, 5).getVolume());
    }

    @Test
    void overlapNeedsASharedBlockInTheSameWorld() {
        assertTrue(pit.overlaps(new ArenaRegion("world", 9, 68, 3, 20, 70, 10)));
        // Starting at x=10, this region touches Pit but shares no block.
        assertFalse(pit.overlaps(new ArenaRegion("world", 10, 64, 0, 20, 68, 3)));
        assertFalse(pit.overlaps(new ArenaRegion("nether", 0, 64, 0, 9, 68, 3)));
    }

    @Test
    void distanceIsToTheNearestBlockAndZeroInside() {
        assertEquals(0.0, pit.getDistanceFrom(4, 66, 1));
        assertEquals(5.0, pit.getDistanceFrom(14, 66, 1));
        // dx = 12-9 = 3, dy = 72-68 = 4 and dz = 0, so the distance is sqrt(9+16) = 5.0.
        assertEquals(5.0, pit.getDistanceFrom(12, 72, 3));
        assertTrue(pit.isWithinDistance(14, 66, 1, 5));
        // x=15 is 6 blocks from x=9, beyond radius 5.
        assertFalse(pit.isWithinDistance(15, 66, 1, 5));
    }
}
