package com.torvario.core;

import com.torvario.config.ConfigManager;
import com.torvario.integration.WorldEditIntegration;
import com.torvario.model.Arena;
import com.torvario.model.ArenaRegion;
import com.torvario.storage.ArenaStorage;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.regions.Region;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Manages arena operations including creation, deletion, and lookup.
 * Provides thread-safe caching and integrates with WorldEdit for selections.
 */
public final class ArenaManager {
    
    private final WorldEditIntegration worldEditIntegration;
    private final ConfigManager configManager;
    private final ArenaStorage arenaStorage;
    private final Logger logger;
    
    // Arena cache: lowercase name -> Arena
    private final Map<String, Arena> arenas;
    
    // World index: world name -> set of arena names (lowercase)
    private final Map<String, Set<String>> arenasByWorld;
    
    /**
     * Creates a new ArenaManager with the required dependencies.
     * 
     * @param plugin the plugin instance for storage operations
     * @param worldEditIntegration the WorldEdit integration
     * @param configManager the configuration manager
     */
    public ArenaManager(@NotNull JavaPlugin plugin,
                       @NotNull WorldEditIntegration worldEditIntegration, 
                       @NotNull ConfigManager configManager) {
        this.worldEditIntegration = worldEditIntegration;
        this.configManager = configManager;
        this.arenaStorage = new ArenaStorage(plugin);
        this.logger = plugin.getLogger();
        // Keys are the lowercased arena name, so lookups, existence checks and deletes are
        // case-insensitive; every access lowercases first.
        this.arenas = new ConcurrentHashMap<>();
        // Values are sets of lowercased arena keys, not Arena objects, so a replaced Arena in the
        // main map is still reached through this index.
        this.arenasByWorld = new ConcurrentHashMap<>();
        
        // Load existing arenas from storage
        loadArenasFromStorage();
    }
    
    /**
     * Creates a new arena from the current WorldEdit selection.
     * 
     * @param name the arena name
     * @param player the player creating the arena
     * @return the created arena, or null if creation failed
     */
    @Nullable
    public Arena createArena(@NotNull String name, @NotNull Player player) {
        // Any exception becomes a null return after logging, so callers see one failure signal
        // whether validation, WorldEdit or storage failed.
        try {
            // Validate arena name
            if (name.trim().isEmpty()) {
                logger.warning("Arena name cannot be empty");
                return null;
            }
            
            // Check if arena already exists
            if (arenas.containsKey(name.toLowerCase())) {
                // Duplicate names differing only in case are rejected silently here, unlike the
                // other checks, which log a reason.
                return null;
            }
            
            // Get WorldEdit selection
            Region selection = worldEditIntegration.getPlayerSelection(player);
            if (selection == null) {
                logger.info("Player " + player.getName() + " has no WorldEdit selection");
                return null;
            }
            
            // Validate selection
            if (!isValidSelection(selection)) {
                return null;
            }
            
            // Convert to arena region
            ArenaRegion arenaRegion = convertToArenaRegion(selection, player.getWorld().getName());
            
            // Create arena
            Arena arena = Arena.builder(name)
                    .world(player.getWorld())
                    .region(arenaRegion)
                    .createdBy(player.getName())
                    .createdAt(LocalDateTime.now())
                    .build();
            
            // Save to storage
            arenaStorage.saveArena(arena);
            
            // Store arena
            storeArena(arena);
            
            // The arena is put in memory only after it is saved, so if saveArena throws, the catch
            // returns null and nothing stays cached.
            return arena;
            
        } catch (Exception e) {
            logger.severe("Failed to create arena '" + name + "': " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * Deletes an existing arena.
     * 
     * @param name the arena name
     * @return true if the arena was deleted
     */
    public boolean deleteArena(@NotNull String name) {
        try {
            // The lookup uses the lowercased key; storage deletion below receives the arena's own
            // name, the key it was saved under.
            String arenaKey = name.toLowerCase();
            Arena arena = arenas.get(arenaKey);
            
            if (arena == null) {
                logger.info("Arena '" + name + "' not found for deletion");
                // A missing arena is an ordinary false result, not an error.
                return false;
            }
            
            // Remove from memory cache
            removeArena(arena);
            
            // Remove from storage
            arenaStorage.deleteArena(arena.getName());
            
            logger.info("Arena '" + name + "' deleted successfully");
            return true;
            
        } catch (Exception e) {
            logger.severe("Failed to delete arena '" + name + "': " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Gets an arena by name (case-insensitive).
     * 
     * @param name the arena name
     * @return the arena, or null if not found
     */
    @Nullable
    public Arena getArena(@NotNull String name) {
        return arenas.get(name.toLowerCase());
    }
    
    /**
     * Checks if an arena exists.
     * 
     * @param name the arena name
     * @return true if the arena exists
     */
    public boolean arenaExists(@NotNull String name) {
        return arenas.containsKey(name.toLowerCase());
    }
    
    /**
     * Gets all arenas.
     * 
     * @return an unmodifiable collection of all arenas
     */
    @NotNull
    public Collection<Arena> getAllArenas() {
        // This is a live read-only view over the concurrent map, so it reflects later additions
        // and removals rather than a snapshot.
        return Collections.unmodifiableCollection(arenas.values());
    }
    
    /**
     * Gets arenas in a specific world.
     * 
     * @param worldName the world name
     * @return a collection of arenas in the world
     */
    @NotNull
    public Collection<Arena> getArenasInWorld(@NotNull String worldName) {
        // The world name is matched exactly; unlike arena names it is not lowercased.
        Set<String> arenaNames = arenasByWorld.getOrDefault(worldName, Collections.emptySet());
        // Names whose arena has already left the main map are dropped by the null filter, which
        // covers a concurrent delete between the two reads.
        return arenaNames.stream()
                .map(arenas::get)
                .filter(Objects::nonNull)
                .toList();
    }
    
    /**
     * Gets the total number of arenas.
     * 
     * @return the arena count
     */
    public int getArenaCount() {
        return arenas.size();
    }
    
    /**
     * Gets arena names matching a pattern (case-insensitive).
     * 
     * @param pattern the search pattern
     * @return a list of matching arena names
     */
    @NotNull
    public List<String> getArenaNames(@Nullable String pattern) {
        if (pattern == null || pattern.trim().isEmpty()) {
            // With no pattern the names come back unsorted in map order; only the filtered branch
            // sorts.
            return arenas.values().stream().map(Arena::getName).toList();
        }
        
        // Keys are already lowercase, so lowering the pattern makes the substring match
        // case-insensitive; for example "ARE" matches "Arena1". The names keep their own case.
        String lowerPattern = pattern.toLowerCase();
        return arenas.entrySet().stream()
                .filter(entry -> entry.getKey().contains(lowerPattern))
                .map(entry -> entry.getValue().getName())
                .sorted()
                .toList();
    }
    
    /**
     * Validates a WorldEdit selection for arena creation.
     * 
     * @param selection the WorldEdit region
     * @return true if the selection is valid
     */
    private boolean isValidSelection(@NotNull Region selection) {
        // Without WorldEdit the selection is always rejected, even if it would pass the size
        // checks.
        if (!worldEditIntegration.isAvailable()) {
            logger.warning("WorldEdit integration not available for selection validation");
            return false;
        }
        
        // Use the configured maximum arena size
        long maxSize = configManager.getMaxArenaSize();
        
        if (!worldEditIntegration.isValidArenaRegion(selection, maxSize)) {
            logger.info("Selection failed arena region validation");
            return false;
        }
        
        // The volume and size limits are checked again after the integration's own check, so the
        // configured maximum holds whatever that check enforces.
        long volume = selection.getVolume();
        // A volume below 1 covers an empty or degenerate region; for example a 10x5x4 selection
        // has volume 200 and passes when the maximum is at least 200.
        if (volume < 1) {
            logger.info("Selection is too small: " + volume + " blocks");
            return false;
        }
        
        if (volume > maxSize) {
            logger.info("Selection is too large: " + volume + " blocks (max: " + maxSize + ")");
            return false;
        }
        
        return true;
    }
    
    /**
     * Gets the player's current WorldEdit selection as an ArenaRegion.
     * 
     * @param player the player
     * @return the region, or null if the player has no selection
     */
    @Nullable
    public ArenaRegion getSelectionRegion(@NotNull Player player) {
        Region selection = worldEditIntegration.getPlayerSelection(player);
        return selection == null ? null : convertToArenaRegion(selection, player.getWorld().getName());
    }
    
    /**
     * Converts a WorldEdit region to an ArenaRegion.
     * 
     * @param region the WorldEdit region
     * @param worldName the world name
     * @return the ArenaRegion
     */
    @NotNull
    private ArenaRegion convertToArenaRegion(@NotNull Region region, @NotNull String worldName) {
        // Minimum and maximum points give the bounding box, so a non-cuboid selection is stored as
        // its enclosing cuboid.
        BlockVector3 min = region.getMinimumPoint();
        BlockVector3 max = region.getMaximumPoint();
        
        return new ArenaRegion(
            worldName,
            min.getX(), min.getY(), min.getZ(),
            max.getX(), max.getY(), max.getZ()
        );
    }
    
    /**
     * Stores an arena in the internal caches.
     * 
     * @param arena the arena to store
     */
    private void storeArena(@NotNull Arena arena) {
        // The name is lowercased here to match every lookup path; both maps must use the same key
        // for removeArena to find the entry.
        String arenaKey = arena.getName().toLowerCase();
        
        // Add to main cache
        arenas.put(arenaKey, arena);
        
        // Add to world index
        arenasByWorld.computeIfAbsent(arena.getWorldName(), k -> ConcurrentHashMap.newKeySet())
                .add(arenaKey);
    }
    
    /**
     * Removes an arena from the internal caches.
     * 
     * @param arena the arena to remove
     */
    private void removeArena(@NotNull Arena arena) {
        // Removal mirrors storeArena: it drops the main entry, then the world index entry.
        String arenaKey = arena.getName().toLowerCase();
        
        // Remove from main cache
        arenas.remove(arenaKey);
        
        // Remove from world index
        Set<String> worldArenas = arenasByWorld.get(arena.getWorldName());
        if (worldArenas != null) {
            worldArenas.remove(arenaKey);
            
            // Clean up empty world entries
            if (worldArenas.isEmpty()) {
                // An empty world set is removed so the world count in debug info and statistics
                // counts only worlds that still have arenas.
                arenasByWorld.remove(arena.getWorldName());
            }
        }
    }
    
    /**
     * Updates an arena's snapshot names.
     * 
     * @param arenaName the arena name
     * @param snapshots the new snapshot set
     */
    public void updateArenaSnapshots(@NotNull String arenaName, @NotNull Set<String> snapshots) {
        String arenaKey = arenaName.toLowerCase();
        Arena arena = arenas.get(arenaKey);
        
        if (arena != null) {
            Arena updatedArena = arena.withSnapshots(snapshots);
            // Only the main map is updated; the world index holds keys, not Arena objects, so it
            // stays valid as long as the world does not change.
            arenas.put(arenaKey, updatedArena);
            // Saved at once so the snapshot names in arenas.yml hold after a restart.
            arenaStorage.saveArena(updatedArena);
        }
    }
    
    /**
     * Gets debug information about the arena manager state.
     * 
     * @return debug information
     */
    @NotNull
    public String getDebugInfo() {
        StringBuilder info = new StringBuilder();
        info.append("Arena Manager Debug Info:\n");
        info.append("  Total Arenas: ").append(arenas.size()).append("\n");
        info.append("  Worlds with Arenas: ").append(arenasByWorld.size()).append("\n");
        
        for (Map.Entry<String, Set<String>> entry : arenasByWorld.entrySet()) {
            info.append("    ").append(entry.getKey()).append(": ")
                .append(entry.getValue().size()).append(" arenas\n");
        }
        
        return info.toString();
    }
    
    /**
     * Clears all arenas from memory. Storage is left untouched.
     */
    public void clearAll() {
        // Both maps are cleared together so the world index never points at keys that are gone;
        // getArenasInWorld would filter them out in any case.
        arenas.clear();
        arenasByWorld.clear();
        logger.info("All arenas cleared");
    }
    
    /**
     * Loads arenas from storage during initialization.
     */
    private void loadArenasFromStorage() {
        try {
            // Loaded arenas go through storeArena so the world index is built too; a load failure
            // is logged and leaves the manager empty rather than failing construction.
            Map<String, Arena> loadedArenas = arenaStorage.loadArenas();
            
            for (Arena arena : loadedArenas.values()) {
                storeArena(arena);
            }
            
            logger.info("Loaded " + loadedArenas.size() + " arenas from storage");
        } catch (Exception e) {
            logger.severe("Failed to load arenas from storage: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * Saves all arenas to storage.
     * 
     * @return true if saved successfully
     */
    public boolean saveAllArenas() {
        try {
            // The live map values are handed over directly, so arenas added or removed while the
            // save runs may or may not be included.
            return arenaStorage.saveArenas(arenas.values());
        } catch (Exception e) {
            logger.severe("Failed to save all arenas: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Finds arenas that overlap with a given region.
     * 
     * @param newRegion the region to check for overlaps
     * @param excludeArena arena name to exclude from overlap check (can be null)
     * @return a list of overlapping arena names
     */
    @NotNull
    public List<String> findOverlappingArenas(@NotNull ArenaRegion newRegion, @Nullable String excludeArena) {
        List<String> overlapping = new ArrayList<>();
        
        // Get all arenas in the same world
        Collection<Arena> worldArenas = getArenasInWorld(newRegion.getWorldName());
        
        for (Arena arena : worldArenas) {
            // Skip excluded arena
            if (excludeArena != null && arena.getName().equalsIgnoreCase(excludeArena)) {
                continue;
            }
            
            // Check for overlap
            if (arena.getRegion().overlaps(newRegion)) {
                overlapping.add(arena.getName());
            }
        }
        
        return overlapping;
    }
    
    /**
     * Validates that a new arena has no naming conflict, fits the size limits and overlaps no other arena.
     * 
     * @param name the arena name
     * @param region the arena region
     * @return ValidationResult indicating success or failure with message
     */
    @NotNull
    public ValidationResult validateArenaCreation(@NotNull String name, @NotNull ArenaRegion region) {
        // Check name validity
        if (name.trim().isEmpty()) {
            return ValidationResult.error("Arena name cannot be empty");
        }
        
        // Check for name conflicts
        if (arenaExists(name)) {
            return ValidationResult.error("Arena '" + name + "' already exists");
        }
        
        // Check region size
        long volume = region.getVolume();
        long maxSize = configManager.getMaxArenaSize();
        if (volume < 1) {
            return ValidationResult.error("Arena region is too small: " + volume + " blocks");
        }
        if (volume > maxSize) {
            return ValidationResult.error("Arena region is too large: " + volume + " blocks (max: " + maxSize + ")");
        }
        
        // Check for overlaps
        List<String> overlapping = findOverlappingArenas(region, null);
        if (!overlapping.isEmpty()) {
            return ValidationResult.error("Arena would overlap with existing arenas: " + String.join(", ", overlapping));
        }
        
        return ValidationResult.success();
    }
    
    /**
     * Gets arenas within a certain distance from a point.
     * 
     * @param worldName the world name
     * @param x the x coordinate
     * @param y the y coordinate
     * @param z the z coordinate
     * @param radius the search radius
     * @return a list of arenas within the radius
     */
    @NotNull
    public List<Arena> getArenasNear(@NotNull String worldName, int x, int y, int z, int radius) {
        return getArenasInWorld(worldName).stream()
                .filter(arena -> arena.getRegion().isWithinDistance(x, y, z, radius))
                .sorted((a, b) -> {
                    double distA = a.getRegion().getDistanceFrom(x, y, z);
                    double distB = b.getRegion().getDistanceFrom(x, y, z);
                    return Double.compare(distA, distB);
                })
                .toList();
    }
    
    /**
     * Gets statistics about arenas.
     * 
     * @return arena statistics
     */
    @NotNull
    public ArenaStatistics getStatistics() {
        long totalBlocks = 0;
        int totalSnapshots = 0;
        
        for (Arena arena : arenas.values()) {
            // totalBlocks is a long so that summing many large arenas does not overflow int.
            totalBlocks += arena.getBlockCount();
            totalSnapshots += arena.getSnapshotCount();
        }
        
        // Create arenasByWorld map for the constructor
        Map<String, Integer> arenasByWorldCount = new HashMap<>();
        for (Map.Entry<String, Set<String>> entry : arenasByWorld.entrySet()) {
            arenasByWorldCount.put(entry.getKey(), entry.getValue().size());
        }
        
        return new ArenaStatistics(arenas.size(), totalBlocks, totalSnapshots, arenasByWorldCount);
    }
    
    /**
     * Result of arena validation.
     */
    public static final class ValidationResult {
        private final boolean success;
        private final String errorMessage;
        
        private ValidationResult(boolean success, @Nullable String errorMessage) {
            this.success = success;
            this.errorMessage = errorMessage;
        }
        
        public static ValidationResult success() {
            return new ValidationResult(true, null);
        }
        
        public static ValidationResult error(@NotNull String message) {
            return new ValidationResult(false, message);
        }
        
        public boolean isSuccess() {
            return success;
        }
        
        @Nullable
        public String getErrorMessage() {
            return errorMessage;
        }
    }
    
    /**
     * Statistics about the arena system.
     */
    public static final class ArenaStatistics {
        private final int totalArenas;
        private final long totalBlocks;
        private final int totalSnapshots;
        private final Map<String, Integer> arenasByWorld;
        
        public ArenaStatistics(int totalArenas, long totalBlocks, int totalSnapshots, 
                             @NotNull Map<String, Integer> arenasByWorld) {
            this.totalArenas = totalArenas;
            this.totalBlocks = totalBlocks;
            this.totalSnapshots = totalSnapshots;
            // A copy is wrapped, so later changes to the caller's map do not affect the
            // statistics.
            this.arenasByWorld = Collections.unmodifiableMap(new HashMap<>(arenasByWorld));
        }
        
        public int getTotalArenas() { return totalArenas; }
        public long getTotalBlocks() { return totalBlocks; }
        public int getTotalSnapshots() { return totalSnapshots; }
        
        @NotNull
        public Map<String, Integer> getArenasByWorld() { return arenasByWorld; }
    }
}
