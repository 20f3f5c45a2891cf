package org.bukkit;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for Paper's API (not the real one): a world that holds block type names by position,
 * air where nothing is set.
 */
public final class World {

    public static final String AIR = "air";

    private final String name;
    private final Map<String, String> blocks = new ConcurrentHashMap<>();

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** Stand-in: the type name of the block at a position. */
    public String getBlock(int x, int y, int z) {
        return blocks.getOrDefault(x + "," + y + "," + z, AIR);
    }

    /** Stand-in: sets the block at a position; air clears it. */
    public void setBlock(int x, int y, int z, String type) {
        if (AIR.equals(type)) {
            blocks.remove(x + "," + y + "," + z);
        } else {
            blocks.put(x + "," + y + "," + z, type);
        }
    }
}
