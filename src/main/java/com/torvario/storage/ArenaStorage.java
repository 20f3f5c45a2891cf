package com.torvario.storage;

import com.torvario.model.Arena;
import com.torvario.model.ArenaRegion;

import java.io.File;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Handles persistent storage of arena data to arenas.yml
 * 
 * <p>Arena data is stored in a YAML file with the format:
 * <pre>
 * arenas:
 *   arena_name:
 *     world: world_name
 *     created_by: player_name
 *     created_at: 2025-08-12T14:30:00
 *     region:
 *       min_x: -25
 *       min_y: 60
 *       min_z: -25
 *       max_x: 25
 *       max_y: 120
 *       max_z: 25
 *     snapshots:
 *       - "snapshot1"
 *       - "snapshot2"
 * </pre>
 */
public final class ArenaStorage {
    
    /**
     * Arenas live under the top-level "arenas" section, keyed by the arena name as given when
     * saved.
     */
    private static final String ARENAS_FILE = "arenas.yml";
    /**
     * ISO local date-time with no zone, e.g. 2025-08-12T14:30:00; saving and loading must use the
     * same format or timestamps fall back to the load time.
     */
    private static final DateTimeFormatter TIMESTAMP_FORMAT = DateTimeFormatter.ISO_LOCAL_DATE_TIME;
    
    private final File arenasFile;
    private final Logger logger;
    
    /**
     * Creates a new ArenaStorage instance
     * 
     * @param plugin The plugin instance
     */
    public ArenaStorage(@NotNull JavaPlugin plugin) {
        // The file is only located here; nothing is read until loadArenas or a save call.
        this.arenasFile = new File(plugin.getDataFolder(), ARENAS_FILE);
        this.logger = plugin.getLogger();
        
        // Ensure data folder exists
        if (!plugin.getDataFolder().exists()) {
            // The result of mkdirs is ignored; if the folder cannot be made, the first save fails
            // with an IOException and returns false.
            plugin.getDataFolder().mkdirs();
        }
    }
    
    /**
     * Loads all arenas from storage
     * 
     * @return A map of arena names to Arena instances
     */
    @NotNull
    public Map<String, Arena> loadArenas() {
        Map<String, Arena> arenas = new HashMap<>();
        
        // A missing file is a normal first start and yields an empty map rather than an error.
        if (!arenasFile.exists()) {
            return arenas;
        }
        
        try {
            YamlConfiguration config = YamlConfiguration.loadConfiguration(arenasFile);
            ConfigurationSection arenasSection = config.getConfigurationSection("arenas");
            
            if (arenasSection == null) {
                return arenas;
            }
            
            // Only direct children are read, so each key is one arena.
            for (String arenaName : arenasSection.getKeys(false)) {
                try {
                    Arena arena = loadArena(arenasSection.getConfigurationSection(arenaName));
                    if (arena != null) {
                        // Keys are lower-cased so lookups ignore case, but the Arena keeps the
                        // name as written; two names differing only in case collapse to one entry,
                        // last one read wins.
                        arenas.put(arenaName.toLowerCase(), arena);
                    }
                } catch (Exception e) {
                    // One bad arena is logged and skipped so the others still load.
                    logger.severe("Failed to load arena '" + arenaName + "': " + e.getMessage());
                }
            }
            
        } catch (Exception e) {
            // Any failure outside the per-arena loop returns whatever arenas were loaded so far,
            // possibly none.
            logger.severe("Failed to load arenas from storage: " + e.getMessage());
            e.printStackTrace();
        }
        
        return arenas;
    }
    
    /**
     * Saves all arenas to storage
     * 
     * @param arenas The arenas to save
     * @return true if save was successful
     */
    public boolean saveArenas(@NotNull Collection<Arena> arenas) {
        try {
            // A fresh configuration replaces the whole file, so arenas absent from the collection
            // are dropped from storage.
            YamlConfiguration config = new YamlConfiguration();
            
            for (Arena arena : arenas) {
                saveArena(config, arena);
            }
            
            config.save(arenasFile);
            return true;
            
        } catch (IOException e) {
            logger.severe("Failed to save arenas to storage: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Saves a single arena to storage
     * 
     * @param arena The arena to save
     * @return true if save was successful
     */
    public boolean saveArena(@NotNull Arena arena) {
        try {
            YamlConfiguration config;
            
            // Load existing configuration or create new one
            if (arenasFile.exists()) {
                // Reloading first keeps every other arena already on disk; only this arena's keys
                // are overwritten.
                config = YamlConfiguration.loadConfiguration(arenasFile);
            } else {
                config = new YamlConfiguration();
            }
            
            // Keys under this arena that saveArena does not write again, such as hand-added ones,
            // stay in place.
            saveArena(config, arena);
            config.save(arenasFile);
            return true;
            
        } catch (IOException e) {
            logger.severe("Failed to save arena '" + arena.getName() + "': " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Deletes an arena from storage
     * 
     * @param arenaName The name of the arena to delete
     * @return true if deletion was successful
     */
    public boolean deleteArena(@NotNull String arenaName) {
        try {
            if (!arenasFile.exists()) {
                // A missing file counts as success, unlike a missing entry, which returns false.
                return true; // File doesn't exist, consider it deleted
            }
            
            YamlConfiguration config = YamlConfiguration.loadConfiguration(arenasFile);
            ConfigurationSection arenasSection = config.getConfigurationSection("arenas");
            
            // The lookup uses the name exactly as given, so callers pass the arena's own name, the
            // key it was saved under.
            if (arenasSection == null || !arenasSection.contains(arenaName)) {
                return false;
            }
            
            // Setting a path to null removes it from the YAML section.
            arenasSection.set(arenaName, null);
            config.save(arenasFile);
            return true;
            
        } catch (IOException e) {
            logger.severe("Failed to delete arena '" + arenaName + "' from storage: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Loads a single arena from a configuration section
     * 
     * @param section The configuration section containing arena data
     * @return The loaded Arena instance, or null if section is invalid
     */
    @Nullable
    private Arena loadArena(@Nullable ConfigurationSection section) {
        if (section == null) {
            return null;
        }
        
        try {
            // The section key is used as the arena name, with its original case.
            String name = section.getName();
            String worldName = section.getString("world");
            // Arenas without a creator load with "Unknown" instead of failing.
            String createdBy = section.getString("created_by", "Unknown");
            String createdAtStr = section.getString("created_at");
            
            if (worldName == null || worldName.trim().isEmpty()) {
                logger.warning("Arena '" + name + "' has invalid world name");
                return null;
            }
            
            // Check if world exists
            World world = Bukkit.getWorld(worldName);
            // An arena whose world is not loaded at this moment is still kept, by its world name,
            // so the next full saveArenas does not leave it out of the file.
            if (world == null) {
                logger.warning("Arena '" + name + "' references non-existent world: " + worldName);
            }
            
            // Load region data
            ConfigurationSection regionSection = section.getConfigurationSection("region");
            if (regionSection == null) {
                logger.warning("Arena '" + name + "' has no region data");
                return null;
            }
            
            ArenaRegion region = loadArenaRegion(regionSection, worldName);
            if (region == null) {
                logger.warning("Arena '" + name + "' has invalid region data");
                return null;
            }
            
            // Parse creation timestamp
            LocalDateTime createdAt = LocalDateTime.now(); // Default to now if parsing fails
            if (createdAtStr != null) {
                try {
                    createdAt = LocalDateTime.parse(createdAtStr, TIMESTAMP_FORMAT);
                } catch (DateTimeParseException e) {
                    logger.warning("Arena '" + name + "' has invalid timestamp: " + createdAtStr);
                }
            }
            
            // Load snapshots
            List<String> snapshotList = section.getStringList("snapshots");
            // Duplicate snapshot names in the list collapse, and the set loses the order written
            // in the file.
            Set<String> snapshots = new HashSet<>(snapshotList);
            
            // Build arena
            return Arena.builder(name)
                .worldName(worldName)
                .region(region)
                .createdBy(createdBy)
                .createdAt(createdAt)
                .addSnapshots(snapshots)
                .build();
                
        } catch (Exception e) {
            // Errors from the builder, such as rejected values, end in null here, so the caller's
            // catch is only a second line of defence.
            logger.severe("Failed to load arena from section: " + e.getMessage());
            return null;
        }
    }
    
    /**
     * Loads arena region data from a configuration section
     * 
     * @param section The configuration section containing region data
     * @param worldName The world name for the region
     * @return The loaded ArenaRegion, or null if section is invalid
     */
    @Nullable
    private ArenaRegion loadArenaRegion(@NotNull ConfigurationSection section, @NotNull String worldName) {
        try {
            // getInt returns 0 for a missing or non-numeric key, so a partial region loads with
            // zero corners instead of failing.
            int minX = section.getInt("min_x");
            int minY = section.getInt("min_y");
            int minZ = section.getInt("min_z");
            int maxX = section.getInt("max_x");
            int maxY = section.getInt("max_y");
            int maxZ = section.getInt("max_z");
            
            // Min and max are passed in file order; whatever ordering rule exists is left to
            // ArenaRegion.
            return new ArenaRegion(worldName, minX, minY, minZ, maxX, maxY, maxZ);
            
        } catch (Exception e) {
            logger.severe("Failed to load arena region: " + e.getMessage());
            return null;
        }
    }
    
    /**
     * Saves a single arena to a YAML configuration
     * 
     * @param config The YAML configuration to save to
     * @param arena The arena to save
     */
    private void saveArena(@NotNull YamlConfiguration config, @NotNull Arena arena) {
        // The arena name goes into a dotted path, so a name with '.' would be split into nested
        // sections.
        String path = "arenas." + arena.getName();
        
        config.set(path + ".world", arena.getWorldName());
        config.set(path + ".created_by", arena.getCreatedBy());
        config.set(path + ".created_at", arena.getCreatedAt().format(TIMESTAMP_FORMAT));
        
        // Save region
        ArenaRegion region = arena.getRegion();
        config.set(path + ".region.min_x", region.getMinX());
        config.set(path + ".region.min_y", region.getMinY());
        config.set(path + ".region.min_z", region.getMinZ());
        config.set(path + ".region.max_x", region.getMaxX());
        config.set(path + ".region.max_y", region.getMaxY());
        config.set(path + ".region.max_z", region.getMaxZ());
        
        // Save snapshots
        config.set(path + ".snapshots", new ArrayList<>(arena.getSnapshots()));
    }
    
    /**
     * Checks if the arenas file exists
     * 
     * @return true if storage file exists
     */
    public boolean storageExists() {
        return arenasFile.exists();
    }
    
    /**
     * Gets information about the storage file
     * 
     * @return Storage file information
     */
    @NotNull
    public String getStorageInfo() {
        if (!arenasFile.exists()) {
            return "Storage file does not exist";
        }
        
        return "Storage file: " + arenasFile.getAbsolutePath() + 
               " (Size: " + arenasFile.length() + " bytes" +
               ", Last modified: " + new Date(arenasFile.lastModified()) + ")";
    }
}
