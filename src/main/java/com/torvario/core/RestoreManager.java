package com.torvario.core;

import com.torvario.config.ConfigManager;
import com.torvario.integration.WorldEditIntegration;
import com.torvario.model.Arena;
import com.torvario.model.Snapshot;
import com.torvario.storage.SnapshotStorage;
import com.torvario.util.MessageManager;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldedit.extent.clipboard.Clipboard;
import com.sk89q.worldedit.extent.clipboard.io.BuiltInClipboardFormat;
import com.sk89q.worldedit.extent.clipboard.io.ClipboardFormats;
import com.sk89q.worldedit.function.operation.Operations;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.session.ClipboardHolder;

import java.io.FileInputStream;
import java.io.IOException;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Central manager for all restoration operations in the TorvaRio system.
 * Handles arena restoration from snapshots while ensuring safe concurrent operations.
 * Integrates with WorldEdit for block manipulation and provides progress reporting.
 */
public final class RestoreManager {
    
    private final JavaPlugin plugin;
    private final WorldEditIntegration worldEditIntegration;
    private final ConfigManager configManager;
    private final MessageManager messageManager;
    private final SnapshotStorage snapshotStorage;
    private final Logger logger;
    
    // Track ongoing restorations to prevent conflicts
    private final Map<UUID, RestoreOperation> activeRestorations;
    
    /**
     * Creates a new RestoreManager instance.
     *
     * @param plugin the main plugin instance
     * @param worldEditIntegration WorldEdit integration layer
     * @param configManager configuration manager
     * @param messageManager message manager for user feedback
     * @param snapshotStorage snapshot storage
     */
    public RestoreManager(
            @NotNull JavaPlugin plugin,
            @NotNull WorldEditIntegration worldEditIntegration,
            @NotNull ConfigManager configManager,
            @NotNull MessageManager messageManager,
            @NotNull SnapshotStorage snapshotStorage) {
        
        this.plugin = plugin;
        this.worldEditIntegration = worldEditIntegration;
        this.configManager = configManager;
        this.messageManager = messageManager;
        this.snapshotStorage = snapshotStorage;
        this.logger = plugin.getLogger();
        this.activeRestorations = new ConcurrentHashMap<>();
    }
    
    /**
     * Restore an arena to a specific snapshot asynchronously.
     *
     * @param arena the arena to restore
     * @param snapshot the snapshot to restore from
     * @param initiator the command sender initiating the restoration
     * @return CompletableFuture with restoration result
     */
    public @NotNull CompletableFuture<RestoreResult> restoreArena(
            @NotNull Arena arena,
            @NotNull Snapshot snapshot,
            @NotNull CommandSender initiator) {
        
        // The id is the key in activeRestorations and the handle that cancelRestoration expects.
        UUID operationId = UUID.randomUUID();
        
        // Check for conflicting operations
        if (isArenaBeingRestored(arena)) {
            // Rejections return an already-completed future and never add an entry, so they do not
            // count toward the concurrency limit.
            var future = new CompletableFuture<RestoreResult>();
            future.complete(RestoreResult.failure("Arena '" + arena.getName() + "' is already being restored"));
            return future;
        }
        
        // Check concurrent restore limit
        if (activeRestorations.size() >= configManager.getMaxConcurrentRestores()) {
            var future = new CompletableFuture<RestoreResult>();
            future.complete(RestoreResult.failure("Maximum concurrent restore limit reached"));
            return future;
        }
        
        var operation = new RestoreOperation(operationId, arena, snapshot, initiator, LocalDateTime.now());
        // The entry must be registered before the async task starts, so its finally block always
        // has something to remove.
        activeRestorations.put(operationId, operation);
        
        return CompletableFuture.supplyAsync(() -> {
            try {
                messageManager.sendInfo(initiator, 
                    "§6Starting restoration of arena '§e" + arena.getName() + 
                    "§6' to snapshot '§e" + snapshot.getName() + "§6'...");
                
                // Load the snapshot data
                operation.setStatus(RestoreStatus.LOADING_SNAPSHOT);
                // This reads the snapshot file on the async worker so disk I/O stays off the main
                // thread.
                var clipboardOpt = loadSnapshotClipboard(snapshot);
                if (clipboardOpt.isEmpty()) {
                    return RestoreResult.failure("Failed to load snapshot data");
                }
                
                var clipboard = clipboardOpt.get();
                
                // Schedule block placement on the main thread
                operation.setStatus(RestoreStatus.RESTORING_BLOCKS);
                var mainThreadResult = new CompletableFuture<RestoreResult>();
                
                // Bukkit world changes must happen on the main server thread, so the paste is
                // handed to the scheduler while file loading stays on the async worker. The worker
                // then blocks on mainThreadResult for up to 30 seconds. A timeout before the paste
                // begins throws TimeoutException, which the outer catch turns into a FAILED result.
                // The paste holds the operation's lock and runs only while the status is still
                // RESTORING_BLOCKS, so a cancelled or timed-out restore pastes nothing later.
                Bukkit.getScheduler().runTask(plugin, () -> {
                    try {
                        synchronized (operation) {
                            if (operation.getStatus() != RestoreStatus.RESTORING_BLOCKS) {
                                mainThreadResult.complete(RestoreResult.failure("Restoration was cancelled"));
                                return;
                            }
                            performMainThreadRestoration(arena, clipboard, operation, mainThreadResult);
                        }
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "Error during main thread restoration", e);
                        mainThreadResult.complete(RestoreResult.failure("Restoration failed: " + e.getMessage()));
                    }
                });
                
                // Wait for main thread to complete
                RestoreResult result;
                try {
                    result = mainThreadResult.get(30, TimeUnit.SECONDS);
                } catch (TimeoutException e) {
                    // A paste under way holds the lock, so this waits for it and takes its result.
                    synchronized (operation) {
                        if (!mainThreadResult.isDone()) {
                            operation.setStatus(RestoreStatus.FAILED);
                            throw e;
                        }
                    }
                    result = mainThreadResult.get();
                }
                
                // Final status and notification
                if (result.isSuccess()) {
                    // Setting COMPLETED stamps endTime, so the duration read below is fixed at
                    // this point rather than still growing.
                    operation.setStatus(RestoreStatus.COMPLETED);
                    messageManager.sendSuccess(initiator, 
                        "§aArena '§e" + arena.getName() + "§a' successfully restored to snapshot '§e" + snapshot.getName() + "§a'!");
                    
                    var duration = operation.getDurationSeconds();
                    messageManager.sendInfo(initiator, 
                        "§7Restoration completed in §f" + String.format("%.2f", duration) + "s");
                } else {
                    // A cancelled restore pasted nothing and keeps its CANCELLED status.
                    if (operation.getStatus() != RestoreStatus.CANCELLED) {
                        operation.setStatus(RestoreStatus.FAILED);
                    }
                    messageManager.sendError(initiator, "§cRestoration failed: " + result.getErrorMessage());
                }
                
                return result;
                
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Error during arena restoration", e);
                operation.setStatus(RestoreStatus.FAILED);
                return RestoreResult.failure("Restoration failed: " + e.getMessage());
            } finally {
                // This runs on every exit path, including early failures and timeouts, so the
                // entry always frees its slot in the concurrent-restore limit. It also stops
                // blocking further restores of the same arena.
                activeRestorations.remove(operationId);
            }
        });
    }
    
    /**
     * Perform the actual block restoration on the main thread using WorldEdit.
     * Pastes the snapshot at the arena's minimum corner.
     *
     * @param arena target arena
     * @param clipboard snapshot data
     * @param operation operation tracking
     * @param result future to complete with result
     */
    private void performMainThreadRestoration(
            @NotNull Arena arena,
            @NotNull Clipboard clipboard,
            @NotNull RestoreOperation operation,
            @NotNull CompletableFuture<RestoreResult> result) {
        
        try {
            if (!worldEditIntegration.isAvailable()) {
                result.complete(RestoreResult.failure("WorldEdit is not available"));
                return;
            }
            
            var bukkitWorld = Bukkit.getWorld(arena.getWorldName());
            if (bukkitWorld == null) {
                result.complete(RestoreResult.failure("World '" + arena.getWorldName() + "' not found"));
                return;
            }
            
            // Create WorldEdit edit session
            try (var editSession = WorldEdit.getInstance().newEditSession(BukkitAdapter.adapt(bukkitWorld))) {
                
                // Limit the number of block changes for this session
                var blockChangeLimit = configManager.getBatchSize() * 1000;
                // For example, a batch size of 50 allows 50,000 changes in this session. Going
                // over that makes WorldEdit throw, and the catch below reports it as a failure.
                editSession.setBlockChangeLimit(blockChangeLimit);
                
                // Create paste operation at the arena's minimum corner
                var pastePosition = BlockVector3.at(
                    arena.getRegion().getMinX(),
                    arena.getRegion().getMinY(),
                    arena.getRegion().getMinZ()
                );
                
                // Build and execute the paste operation
                var clipboardHolder = new ClipboardHolder(clipboard);
                // Air blocks are pasted too, so anything placed inside the region since the
                // snapshot is cleared rather than left standing.
                var pasteOperation = clipboardHolder
                    .createPaste(editSession)
                    .to(pastePosition)
                    .ignoreAirBlocks(false)
                    .build();
                
                // Execute the operation
                Operations.complete(pasteOperation);
                
                // Update operation statistics
                operation.setBlocksProcessed(clipboard.getRegion().getVolume());
            }
            
            // The count is the clipboard's full volume, air included, not the number of blocks
            // that actually changed.
            result.complete(RestoreResult.success(operation.getBlocksProcessed()));
            
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error during WorldEdit restoration", e);
            result.complete(RestoreResult.failure("WorldEdit operation failed: " + e.getMessage()));
        }
    }
    
    /**
     * Load snapshot clipboard from storage.
     */
    private @NotNull Optional<Clipboard> loadSnapshotClipboard(@NotNull Snapshot snapshot) {
        try {
            var snapshotFile = snapshotStorage.getSnapshotFile(snapshot);
            if (!snapshotFile.exists()) {
                logger.warning("Snapshot file not found: " + snapshotFile.getAbsolutePath());
                return Optional.empty();
            }
            
            try (var fis = new FileInputStream(snapshotFile)) {
                // If the file's format cannot be detected from the file, it is read as a Sponge
                // schematic.
                var format = ClipboardFormats.findByFile(snapshotFile);
                if (format == null) {
                    format = BuiltInClipboardFormat.SPONGE_SCHEMATIC;
                }
                
                try (var reader = format.getReader(fis)) {
                    var clipboard = reader.read();
                    logger.fine("Successfully loaded snapshot clipboard with " + 
                               clipboard.getRegion().getVolume() + " blocks");
                    return Optional.of(clipboard);
                }
            }
        } catch (IOException e) {
            // Read failures are logged and turned into an empty Optional, so the caller reports
            // "Failed to load snapshot data" instead of throwing.
            logger.log(Level.WARNING, "Failed to load snapshot: " + snapshot.getFileName(), e);
            return Optional.empty();
        }
    }
    
    /**
     * Check if an arena is currently being restored.
     */
    public boolean isArenaBeingRestored(@NotNull Arena arena) {
        // Arenas are matched by name, not by object identity. Entries already in COMPLETED or
        // FAILED do not block a new restore even before they are removed.
        return activeRestorations.values().stream()
            .anyMatch(op -> op.getArena().getName().equals(arena.getName()) 
                         && op.getStatus() != RestoreStatus.COMPLETED 
                         && op.getStatus() != RestoreStatus.FAILED);
    }
    
    /**
     * Get active restoration operation by arena.
     */
    public @NotNull Optional<RestoreOperation> getActiveRestoration(@NotNull Arena arena) {
        // This uses the same matching rule as isArenaBeingRestored. If several entries match,
        // which one is returned is not defined.
        return activeRestorations.values().stream()
            .filter(op -> op.getArena().getName().equals(arena.getName())
                         && op.getStatus() != RestoreStatus.COMPLETED
                         && op.getStatus() != RestoreStatus.FAILED)
            .findFirst();
    }
    
    /**
     * Get all active restorations (immutable copy).
     */
    public @NotNull Map<UUID, RestoreOperation> getActiveRestorations() {
        // The returned map is a snapshot copy, so later changes to the tracking map are not
        // reflected in it, and callers cannot modify it.
        return Map.copyOf(activeRestorations);
    }
    
    /**
     * Cancel a restoration operation if possible.
     */
    public boolean cancelRestoration(@NotNull UUID operationId) {
        var operation = activeRestorations.get(operationId);
        if (operation == null) {
            return false;
        }
        
        // Only an operation in RESTORING_BLOCKS can be cancelled. STARTING, LOADING_SNAPSHOT and
        // terminal states return false. A cancelled one stays tracked, and keeps its arena
        // blocked, until its worker ends; a paste under way is waited for.
        synchronized (operation) {
            if (operation.getStatus() == RestoreStatus.RESTORING_BLOCKS) {
                operation.setStatus(RestoreStatus.CANCELLED);
                logger.info("Cancelled restoration operation: " + operationId);
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Shutdown and cleanup resources.
     */
    public void shutdown() {
        logger.info("Shutting down restore manager...");
        
        // Cancel all active restorations
        var cancelledCount = 0;
        for (var operationId : activeRestorations.keySet()) {
            if (cancelRestoration(operationId)) {
                cancelledCount++;
            }
        }
        
        if (cancelledCount > 0) {
            logger.info("Cancelled " + cancelledCount + " active restoration operations");
        }
        
        // Entries that could not be cancelled, because they were in other states, are dropped here
        // without being cancelled.
        activeRestorations.clear();
        logger.info("Restore manager shutdown complete");
    }
    
    /**
     * Represents a restoration operation in progress.
     */
    public static final class RestoreOperation {
        private final UUID operationId;
        private final Arena arena;
        private final Snapshot snapshot;
        private final CommandSender initiator;
        private final LocalDateTime startTime;
        
        /**
         * These fields are written from the async worker and the main thread and read from command
         * threads, so they are volatile.
         */
        private volatile RestoreStatus status;
        private volatile long blocksProcessed;
        private volatile LocalDateTime endTime;
        
        public RestoreOperation(
                @NotNull UUID operationId,
                @NotNull Arena arena,
                @NotNull Snapshot snapshot,
                @NotNull CommandSender initiator,
                @NotNull LocalDateTime startTime) {
            
            this.operationId = operationId;
            this.arena = arena;
            this.snapshot = snapshot;
            this.initiator = initiator;
            this.startTime = startTime;
            this.status = RestoreStatus.STARTING;
            this.blocksProcessed = 0;
        }
        
        public @NotNull UUID getOperationId() { return operationId; }
        public @NotNull Arena getArena() { return arena; }
        public @NotNull Snapshot getSnapshot() { return snapshot; }
        public @NotNull CommandSender getInitiator() { return initiator; }
        public @NotNull LocalDateTime getStartTime() { return startTime; }
        public @NotNull RestoreStatus getStatus() { return status; }
        public long getBlocksProcessed() { return blocksProcessed; }
        public @Nullable LocalDateTime getEndTime() { return endTime; }
        
        public void setStatus(@NotNull RestoreStatus status) {
            this.status = status;
            // Only terminal states stamp endTime. A later terminal status overwrites the earlier
            // stamp.
            if (status == RestoreStatus.COMPLETED || status == RestoreStatus.FAILED || status == RestoreStatus.CANCELLED) {
                this.endTime = LocalDateTime.now();
            }
        }
        
        public void setBlocksProcessed(long blocksProcessed) {
            this.blocksProcessed = blocksProcessed;
        }
        
        public double getDurationSeconds() {
            // While the operation is still running, the duration is measured up to now. For
            // example, 1500 ms between start and end gives 1.5 seconds.
            var end = endTime != null ? endTime : LocalDateTime.now();
            return Duration.between(startTime, end).toMillis() / 1000.0;
        }
    }
    
    /**
     * Restoration operation status.
     */
    public enum RestoreStatus {
        STARTING,
        LOADING_SNAPSHOT,
        RESTORING_BLOCKS,
        COMPLETED,
        FAILED,
        CANCELLED
    }
    
    /**
     * Result of a restoration operation.
     */
    public static final class RestoreResult {
        private final boolean success;
        private final String errorMessage;
        private final long blocksRestored;
        
        private RestoreResult(boolean success, @Nullable String errorMessage, long blocksRestored) {
            this.success = success;
            this.errorMessage = errorMessage;
            this.blocksRestored = blocksRestored;
        }
        
        public static @NotNull RestoreResult success(long blocksRestored) {
            return new RestoreResult(true, null, blocksRestored);
        }
        
        public static @NotNull RestoreResult failure(@NotNull String errorMessage) {
            // A failure always reports zero blocks restored. getErrorMessage is null only on
            // success.
            return new RestoreResult(false, errorMessage, 0);
        }
        
        public boolean isSuccess() { return success; }
        public @Nullable String getErrorMessage() { return errorMessage; }
        public long getBlocksRestored() { return blocksRestored; }
    }
}
