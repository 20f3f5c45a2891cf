package com.torvario.core;

import com.torvario.config.ConfigManager;
import com.torvario.integration.WorldEditIntegration;
import com.torvario.model.Arena;
import com.torvario.model.Snapshot;
import com.torvario.storage.SnapshotStorage;
import com.sk89q.worldedit.EditSession;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldedit.extent.clipboard.BlockArrayClipboard;
import com.sk89q.worldedit.extent.clipboard.Clipboard;
import com.sk89q.worldedit.extent.clipboard.io.BuiltInClipboardFormat;
import com.sk89q.worldedit.extent.clipboard.io.ClipboardFormat;
import com.sk89q.worldedit.extent.clipboard.io.ClipboardWriter;
import com.sk89q.worldedit.function.operation.ForwardExtentCopy;
import com.sk89q.worldedit.function.operation.Operations;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.regions.CuboidRegion;
import com.sk89q.worldedit.regions.Region;
import com.sk89q.worldedit.world.World;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Manages the creation, storage, and deletion of arena snapshots.
 * 
 * Key features:
 * - Scheduled or synchronous snapshot creation
 * - Multiple snapshots per arena support
 * - Integration with WorldEdit API for block manipulation
 * - In-memory index backed by persistent snapshot storage
 * - Thread-safe snapshot maps
 */
public final class SnapshotManager {
    
    private final JavaPlugin plugin;
    private final WorldEditIntegration worldEditIntegration;
    private final ConfigManager configManager;
    private final SnapshotStorage snapshotStorage;
    private final Logger logger;
    
    // Thread-safe storage for snapshots
    // Key: arena name (lowercase), Value: Map of snapshot name to snapshot
    private final Map<String, Map<String, Snapshot>> snapshots;
    
    // Track in-progress snapshot operations
    private final Map<String, Snapshot> activeOperations;
    
    public SnapshotManager(@NotNull JavaPlugin plugin, 
                          @NotNull WorldEditIntegration worldEditIntegration,
                          @NotNull ConfigManager configManager) {
        this.plugin = plugin;
        this.worldEditIntegration = worldEditIntegration;
        this.configManager = configManager;
        this.snapshotStorage = new SnapshotStorage(plugin, configManager);
        this.logger = plugin.getLogger();
        this.snapshots = new ConcurrentHashMap<>();
        this.activeOperations = new ConcurrentHashMap<>();
        
        // Load existing snapshots from storage
        loadSnapshotsFromStorage();
    }
    
    /**
     * Get the snapshot storage instance.
     * 
     * @return the snapshot storage
     */
    @NotNull
    public SnapshotStorage getSnapshotStorage() {
        return snapshotStorage;
    }
    
    /**
     * Create a snapshot of an arena.
     * 
     * @param arena the arena to snapshot
     * @param snapshotName the name for the snapshot
     * @param player the player creating the snapshot
     * @param description optional snapshot description
     * @return completion future with the created snapshot
     */
    @NotNull
    public CompletableFuture<Snapshot> createSnapshot(@NotNull Arena arena, 
                                                     @NotNull String snapshotName,
                                                     @NotNull Player player,
                                                     @Nullable String description) {
        CompletableFuture<Snapshot> future = new CompletableFuture<>();
        
        try {
            // Validate snapshot name
            if (snapshotName.trim().isEmpty()) {
                future.completeExceptionally(new IllegalArgumentException("Snapshot name cannot be empty"));
                return future;
            }
            
            // Check if snapshot already exists
            if (hasSnapshot(arena.getName(), snapshotName)) {
                future.completeExceptionally(new IllegalArgumentException(
                    "Snapshot '" + snapshotName + "' already exists in arena '" + arena.getName() + "'"));
                return future;
            }
            
            // Check snapshot limit
            int currentCount = getSnapshotCount(arena.getName());
            int maxSnapshots = configManager.getMaxSnapshotsPerArena();
            // Error snapshots are stored in the same map, so they count toward this limit until
            // deleted. A limit of 0 rejects every request.
            if (currentCount >= maxSnapshots) {
                future.completeExceptionally(new IllegalArgumentException(
                    "Arena has reached maximum snapshot limit (" + maxSnapshots + ")"));
                return future;
            }
            
            // Create the snapshot object
            Snapshot snapshot = Snapshot.builder(snapshotName, arena.getName())
                .worldName(arena.getWorldName())
                .createdBy(player.getName())
                .description(description)
                .status(Snapshot.SnapshotStatus.CREATING)
                .build();
            
            // Track active operation
            String operationId = generateOperationId(arena.getName(), snapshotName);
            // The entry is removed on both the success and the failure path of createSnapshotSync,
            // so shutdown() can wait for this map to drain. An exception thrown before the sync or
            // async call leaves the entry in place until shutdown gives up.
            activeOperations.put(operationId, snapshot);
            
            // Start snapshot creation
            if (configManager.isAsyncOperationsEnabled()) {
                createSnapshotAsync(arena, snapshot, future, operationId);
            } else {
                createSnapshotSync(arena, snapshot, future, operationId);
            }
            
        } catch (Exception e) {
            logger.severe("Failed to start snapshot creation: " + e.getMessage());
            future.completeExceptionally(e);
        }
        
        return future;
    }
    
    /**
     * Create snapshot synchronously.
     */
    private void createSnapshotSync(@NotNull Arena arena, 
                                   @NotNull Snapshot snapshot,
                                   @NotNull CompletableFuture<Snapshot> future,
                                   @NotNull String operationId) {
        try {
            // Capture arena blocks using WorldEdit
            Snapshot completedSnapshot = captureArenaBlocks(arena, snapshot);
            
            // Store the completed snapshot in memory
            storeSnapshot(completedSnapshot);
            
            // Save to persistent storage asynchronously (non-blocking)
            CompletableFuture.runAsync(() -> {
                try {
                    snapshotStorage.saveSnapshot(completedSnapshot);
                } catch (Exception e) {
                    logger.warning("Failed to save snapshot to persistent storage: " + e.getMessage());
                    // Don't fail the operation just because of storage issues
                }
            });
            
            // Remove from active operations
            activeOperations.remove(operationId);
            
            // Completed on the same thread that did the capture, which is the main thread when
            // scheduled through createSnapshotAsync, so dependent stages run there unless they ask
            // for an executor.
            future.complete(completedSnapshot);
            
        } catch (Exception e) {
            logger.severe("Failed to create snapshot '" + snapshot.getName() + "': " + e.getMessage());
            
            // Update snapshot status to error
            Snapshot errorSnapshot = snapshot.withStatus(Snapshot.SnapshotStatus.ERROR);
            // The failed snapshot stays listed under its name with ERROR status. Creating again
            // with that name fails the duplicate check until it is deleted.
            storeSnapshot(errorSnapshot);
            
            // Remove from active operations
            activeOperations.remove(operationId);
            
            future.completeExceptionally(e);
        }
    }
    
    /**
     * Schedule snapshot creation on the next server tick using the Bukkit scheduler.
     */
    private void createSnapshotAsync(@NotNull Arena arena,
                                    @NotNull Snapshot snapshot,
                                    @NotNull CompletableFuture<Snapshot> future,
                                    @NotNull String operationId) {
        BukkitRunnable task = new BukkitRunnable() {
            @Override
            public void run() {
                createSnapshotSync(arena, snapshot, future, operationId);
            }
        };
        // Runs on the main server thread one tick later, not on a worker thread, so the WorldEdit
        // copy still executes on the main thread. Callers get the future back before any block is
        // read.
        task.runTask(plugin);
    }
    
    /**
     * Capture all blocks in an arena using WorldEdit API.
     */
    @NotNull
    private Snapshot captureArenaBlocks(@NotNull Arena arena, @NotNull Snapshot snapshot) throws Exception {
        if (!worldEditIntegration.isAvailable()) {
            throw new IllegalStateException("WorldEdit integration not available");
        }
        
        // Get the WorldEdit world
        World world = BukkitAdapter.adapt(Bukkit.getWorld(arena.getWorldName()));
        
        // Create region from arena bounds
        BlockVector3 min = BlockVector3.at(
            arena.getRegion().getMinX(),
            arena.getRegion().getMinY(),
            arena.getRegion().getMinZ()
        );
        BlockVector3 max = BlockVector3.at(
            arena.getRegion().getMaxX(),
            arena.getRegion().getMaxY(),
            arena.getRegion().getMaxZ()
        );
        // The region is rebuilt from the arena bounds on every capture, so later edits to the
        // arena bounds apply to new snapshots only.
        Region region = new CuboidRegion(world, min, max);
        
        // Create clipboard to store the copied blocks
        BlockArrayClipboard clipboard = new BlockArrayClipboard(region);
        
        // Create edit session for copying blocks
        try (EditSession editSession = WorldEdit.getInstance().newEditSession(world)) {
            // Copy the region to the clipboard
            ForwardExtentCopy forwardExtentCopy = new ForwardExtentCopy(
                editSession, region, clipboard, region.getMinimumPoint()
            );
            
            // Runs the whole copy to completion before the session closes. Without it the
            // clipboard would stay empty.
            Operations.complete(forwardExtentCopy);
        }
        
        // Resolve the snapshot file
        File snapshotFile = snapshotStorage.getSnapshotFile(snapshot);
        
        // Calculate metrics
        long blockCount = region.getVolume();
        
        // Save clipboard to file
        long fileSize = saveClipboardToFile(clipboard, snapshotFile);
        
        // Create updated snapshot with metrics
        return Snapshot.builder(snapshot.getName(), snapshot.getArenaName())
            .worldName(snapshot.getWorldName())
            .createdAt(snapshot.getCreatedAt())
            .createdBy(snapshot.getCreatedBy())
            .description(snapshot.getDescription())
            .blockCount(blockCount)
            .fileSize(fileSize)
            .fileName(snapshot.getFileName())
            .status(Snapshot.SnapshotStatus.READY)
            .build();
    }
    
    /**
     * Save clipboard to file using WorldEdit API.
     */
    private long saveClipboardToFile(@NotNull Clipboard clipboard, @NotNull File file) throws IOException {
        // Ensure parent directories exist
        file.getParentFile().mkdirs();
        
        // Use SPONGE_SCHEMATIC format
        ClipboardFormat format = BuiltInClipboardFormat.SPONGE_SCHEMATIC;
        
        // Both streams are closed even if writing fails. The writer is closed first, which flushes
        // it before the file length is read below.
        try (FileOutputStream fos = new FileOutputStream(file);
             ClipboardWriter writer = format.getWriter(fos)) {
            writer.write(clipboard);
        }
        
        // Return the actual file size
        return file.length();
    }
    
    /**
     * Delete a snapshot from an arena.
     * 
     * @param arenaName the arena name
     * @param snapshotName the snapshot name
     * @return true if deleted successfully
     */
    public boolean deleteSnapshot(@NotNull String arenaName, @NotNull String snapshotName) {
        // Returns false both when the name is unknown and when storage deletion throws. In the
        // latter case the entry has already been removed from memory.
        try {
            Map<String, Snapshot> arenaSnapshots = snapshots.get(arenaName.toLowerCase());
            if (arenaSnapshots == null) {
                return false;
            }
            
            // Keys are lowercase on both insert and lookup, so names that differ only in case
            // refer to the same snapshot.
            Snapshot snapshot = arenaSnapshots.remove(snapshotName.toLowerCase());
            if (snapshot == null) {
                return false;
            }
            
            // Delete from storage
            snapshotStorage.deleteSnapshot(snapshot);
            
            // Clean up empty arena map
            if (arenaSnapshots.isEmpty()) {
                // If another thread stores into this arena between the isEmpty check and this
                // removal, the new entry's inner map is dropped from the index.
                snapshots.remove(arenaName.toLowerCase());
            }
            
            return true;
            
        } catch (Exception e) {
            logger.severe("Failed to delete snapshot '" + snapshotName + "': " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Get a specific snapshot.
     * 
     * @param arenaName the arena name
     * @param snapshotName the snapshot name
     * @return the snapshot or null if not found
     */
    @Nullable
    public Snapshot getSnapshot(@NotNull String arenaName, @NotNull String snapshotName) {
        Map<String, Snapshot> arenaSnapshots = snapshots.get(arenaName.toLowerCase());
        if (arenaSnapshots == null) {
            return null;
        }
        
        return arenaSnapshots.get(snapshotName.toLowerCase());
    }
    
    /**
     * Check if a snapshot exists.
     * 
     * @param arenaName the arena name
     * @param snapshotName the snapshot name
     * @return true if snapshot exists
     */
    public boolean hasSnapshot(@NotNull String arenaName, @NotNull String snapshotName) {
        return getSnapshot(arenaName, snapshotName) != null;
    }
    
    /**
     * Get all snapshots for an arena.
     * 
     * @param arenaName the arena name
     * @return unmodifiable collection of snapshots
     */
    @NotNull
    public Collection<Snapshot> getSnapshots(@NotNull String arenaName) {
        Map<String, Snapshot> arenaSnapshots = snapshots.get(arenaName.toLowerCase());
        if (arenaSnapshots == null) {
            return Collections.emptyList();
        }
        
        // This is a live read-only view over the concurrent map, so it reflects later additions
        // and deletions rather than a fixed copy.
        return Collections.unmodifiableCollection(arenaSnapshots.values());
    }
    
    /**
     * Get the number of snapshots for an arena.
     * 
     * @param arenaName the arena name
     * @return the snapshot count
     */
    public int getSnapshotCount(@NotNull String arenaName) {
        Map<String, Snapshot> arenaSnapshots = snapshots.get(arenaName.toLowerCase());
        return arenaSnapshots != null ? arenaSnapshots.size() : 0;
    }
    
    /**
     * Get the total number of snapshots across all arenas.
     * 
     * @return the total snapshot count
     */
    public int getTotalSnapshotCount() {
        return snapshots.values().stream()
            .mapToInt(Map::size)
            .sum();
    }
    
    /**
     * Get all snapshots across all arenas.
     * 
     * @return collection of all snapshots
     */
    @NotNull
    public Collection<Snapshot> getAllSnapshots() {
        // Unlike getSnapshots, this returns a fixed list taken at call time.
        return snapshots.values().stream()
            .flatMap(map -> map.values().stream())
            .toList();
    }
    
    /**
     * Store a snapshot in the internal storage.
     */
    private void storeSnapshot(@NotNull Snapshot snapshot) {
        // Inner maps are created on first use and are concurrent, so storing from the scheduler
        // thread and the save thread cannot corrupt them.
        snapshots.computeIfAbsent(snapshot.getArenaName().toLowerCase(), k -> new ConcurrentHashMap<>())
            .put(snapshot.getName().toLowerCase(), snapshot);
    }
    
    /**
     * Load existing snapshots from storage on startup.
     */
    private void loadSnapshotsFromStorage() {
        // A load failure is logged and the manager starts with an empty index, so construction
        // never throws because of storage.
        try {
            Map<String, Map<String, Snapshot>> loadedSnapshots = snapshotStorage.loadSnapshots();
            
            for (Map.Entry<String, Map<String, Snapshot>> arenaEntry : loadedSnapshots.entrySet()) {
                for (Snapshot snapshot : arenaEntry.getValue().values()) {
                    storeSnapshot(snapshot);
                }
            }
            
        } catch (Exception e) {
            logger.severe("Failed to load snapshots from storage: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * Generate an operation ID from the arena, snapshot name and current time.
     */
    @NotNull
    private String generateOperationId(@NotNull String arenaName, @NotNull String snapshotName) {
        // The timestamp keeps two starts for the same arena and snapshot name from sharing a key,
        // since both could pass the existence check before either is stored. Example:
        // "arena1:base:1700000000000".
        return arenaName.toLowerCase() + ":" + snapshotName.toLowerCase() + ":" + System.currentTimeMillis();
    }
    
    /**
     * Get active operations for monitoring.
     * 
     * @return map of active operations
     */
    @NotNull
    public Map<String, Snapshot> getActiveOperations() {
        return Collections.unmodifiableMap(activeOperations);
    }
    
    /**
     * Check if there are any active operations.
     * 
     * @return true if operations are active
     */
    public boolean hasActiveOperations() {
        return !activeOperations.isEmpty();
    }
    
    /**
     * Get debug information about the snapshot manager.
     * 
     * @return debug info string
     */
    @NotNull
    public String getDebugInfo() {
        StringBuilder info = new StringBuilder();
        info.append("Snapshot Manager Debug Info:\n");
        info.append("  Total Snapshots: ").append(getTotalSnapshotCount()).append("\n");
        info.append("  Active Operations: ").append(activeOperations.size()).append("\n");
        info.append("  Arenas with Snapshots: ").append(snapshots.size()).append("\n");
        
        for (Map.Entry<String, Map<String, Snapshot>> entry : snapshots.entrySet()) {
            info.append("    ").append(entry.getKey()).append(": ").append(entry.getValue().size()).append(" snapshots\n");
        }
        
        return info.toString();
    }
    
    /**
     * Clean up old snapshots based on configuration.
     * This method removes the oldest snapshots if the limit is exceeded.
     * 
     * @param arenaName the arena name
     * @return number of snapshots removed
     */
    public int cleanupOldSnapshots(@NotNull String arenaName) {
        Map<String, Snapshot> arenaSnapshots = snapshots.get(arenaName.toLowerCase());
        if (arenaSnapshots == null || arenaSnapshots.isEmpty()) {
            return 0;
        }
        
        int maxSnapshots = configManager.getMaxSnapshotsPerArena();
        // This only trims when the count already exceeds the limit. Example: limit 5 and 8 stored
        // means 3 are removed, oldest creation time first.
        if (arenaSnapshots.size() <= maxSnapshots) {
            return 0;
        }
        
        // Sort by creation time and remove oldest
        List<Snapshot> sortedSnapshots = arenaSnapshots.values().stream()
            .sorted(Comparator.comparing(Snapshot::getCreatedAt))
            .toList();
        
        int toRemove = arenaSnapshots.size() - maxSnapshots;
        int removed = 0;
        
        for (int i = 0; i < toRemove && i < sortedSnapshots.size(); i++) {
            Snapshot snapshot = sortedSnapshots.get(i);
            // Deletion goes by the stored name, which deleteSnapshot lowercases, so it matches the
            // key used in storeSnapshot.
            if (deleteSnapshot(arenaName, snapshot.getName())) {
                removed++;
            }
        }
        
        return removed;
    }
    
    /**
     * Shutdown the snapshot manager, waiting for active operations.
     */
    public void shutdown() {
        // Wait for active operations to complete (with timeout)
        long timeout = System.currentTimeMillis() + 30000; // 30 second timeout
        
        // This polls in 100 ms steps for at most 30 s. If it runs on the main thread, tasks
        // scheduled with runTask cannot execute while it waits, so those operations stay pending
        // until the timeout.
        while (!activeOperations.isEmpty() && System.currentTimeMillis() < timeout) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // The interrupt flag is restored so callers further up can still see the
                // interruption after the wait is cut short.
                Thread.currentThread().interrupt();
                break;
            }
        }
        
        if (!activeOperations.isEmpty()) {
            logger.warning("Shutdown with " + activeOperations.size() + " active operations remaining");
        }
    }
}
