package com.torvario.storage;

import com.torvario.config.ConfigManager;
import com.torvario.model.Snapshot;

import java.io.File;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Handles persistent storage of snapshot metadata to snapshots.yml
 * 
 * <p>Snapshot metadata is stored in a YAML file with the format:
 * <pre>
 * snapshots:
 *   arena_name:
 *     snapshot_name:
 *       world: world_name
 *       created_by: player_name
 *       created_at: 2025-08-12T14:30:00
 *       description: "Optional description"
 *       block_count: 125000
 *       file_size: 2454834
 *       file_name: "arena_snapshot.snapshot"
 *       status: READY
 *       metadata:
 *         key: value
 * </pre>
 * 
 * <p>Actual snapshot data is stored in the {@value SNAPSHOTS_DIR} directory
 * as individual files.
 */
public final class SnapshotStorage {
    
    /**
     * Only metadata lives in this file; the block data is in separate files under SNAPSHOTS_DIR.
     */
    private static final String SNAPSHOTS_FILE = "snapshots.yml";
    private static final String SNAPSHOTS_DIR = "snapshots";
    /**
     * Same zone-less ISO format as arenas.yml; created_at must round-trip through it.
     */
    private static final DateTimeFormatter TIMESTAMP_FORMAT = DateTimeFormatter.ISO_LOCAL_DATE_TIME;
    
    private final File snapshotsFile;
    private final File snapshotsDir;
    private final Logger logger;
    
    /**
     * Creates a new SnapshotStorage instance
     * 
     * @param plugin The plugin instance
     * @param configManager The plugin configuration manager
     */
    public SnapshotStorage(@NotNull JavaPlugin plugin, @NotNull ConfigManager configManager) {
        this.snapshotsFile = new File(plugin.getDataFolder(), SNAPSHOTS_FILE);
        // getSnapshotFile resolves every data file against this directory.
        this.snapshotsDir = new File(plugin.getDataFolder(), SNAPSHOTS_DIR);
        this.logger = plugin.getLogger();
        
        // Ensure directories exist
        if (!plugin.getDataFolder().exists()) {
            // mkdirs results are ignored here too; a missing folder shows up later as a failed
            // save or missing file.
            plugin.getDataFolder().mkdirs();
        }
        
        if (!snapshotsDir.exists()) {
            // Made at startup so data files can be written without checking for the directory
            // first.
            snapshotsDir.mkdirs();
        }
    }
    
    /**
     * Loads all snapshot metadata from storage
     * 
     * @return A map of arena names to maps of snapshot names to Snapshot instances
     */
    @NotNull
    public Map<String, Map<String, Snapshot>> loadSnapshots() {
        Map<String, Map<String, Snapshot>> snapshots = new HashMap<>();
        
        if (!snapshotsFile.exists()) {
            return snapshots;
        }
        
        try {
            YamlConfiguration config = YamlConfiguration.loadConfiguration(snapshotsFile);
            ConfigurationSection snapshotsSection = config.getConfigurationSection("snapshots");
            
            if (snapshotsSection == null) {
                return snapshots;
            }
            
            // Two levels are walked: arena name, then snapshot name inside it.
            for (String arenaName : snapshotsSection.getKeys(false)) {
                ConfigurationSection arenaSection = snapshotsSection.getConfigurationSection(arenaName);
                if (arenaSection == null) {
                    // Non-section values under an arena key are skipped.
                    continue;
                }
                
                Map<String, Snapshot> arenaSnapshots = new HashMap<>();
                
                for (String snapshotName : arenaSection.getKeys(false)) {
                    try {
                        Snapshot snapshot = loadSnapshot(arenaSection.getConfigurationSection(snapshotName));
                        if (snapshot != null) {
                            // Snapshot keys are lower-cased for lookup; names differing only in
                            // case overwrite each other and the last one read wins.
                            arenaSnapshots.put(snapshotName.toLowerCase(), snapshot);
                        }
                    } catch (Exception e) {
                        // One bad entry is logged and skipped so the rest of the arena still
                        // loads.
                        logger.severe("Failed to load snapshot '" + arenaName + ":" + snapshotName + "': " + e.getMessage());
                    }
                }
                
                // Arenas whose snapshots all failed to load are left out of the map instead of
                // mapping to an empty one.
                if (!arenaSnapshots.isEmpty()) {
                    // Arena keys are lower-cased the same way as in ArenaStorage.
                    snapshots.put(arenaName.toLowerCase(), arenaSnapshots);
                }
            }
            
        } catch (Exception e) {
            logger.severe("Failed to load snapshots from storage: " + e.getMessage());
            e.printStackTrace();
        }
        
        return snapshots;
    }
    
    /**
     * Saves all snapshot metadata to storage
     * 
     * @param snapshots The snapshots to save (arena name -> snapshot name -> Snapshot)
     * @return true if save was successful
     */
    public boolean saveSnapshots(@NotNull Map<String, Map<String, Snapshot>> snapshots) {
        try {
            // A fresh configuration replaces the whole file, so snapshots missing from the map are
            // dropped.
            YamlConfiguration config = new YamlConfiguration();
            
            for (Map.Entry<String, Map<String, Snapshot>> arenaEntry : snapshots.entrySet()) {
                // The outer map key is not used; each snapshot's own arena name picks where it is
                // written.
                for (Snapshot snapshot : arenaEntry.getValue().values()) {
                    saveSnapshot(config, snapshot);
                }
            }
            
            config.save(snapshotsFile);
            return true;
            
        } catch (IOException e) {
            logger.severe("Failed to save snapshots to storage: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Saves a single snapshot to storage
     * 
     * @param snapshot The snapshot to save
     * @return true if save was successful
     */
    public boolean saveSnapshot(@NotNull Snapshot snapshot) {
        try {
            YamlConfiguration config;
            
            // Load existing configuration or create new one
            if (snapshotsFile.exists()) {
                // Reloading keeps the other snapshots already on disk.
                config = YamlConfiguration.loadConfiguration(snapshotsFile);
            } else {
                config = new YamlConfiguration();
            }
            
            saveSnapshot(config, snapshot);
            config.save(snapshotsFile);
            return true;
            
        } catch (IOException e) {
            logger.severe("Failed to save snapshot '" + snapshot.getFullName() + "': " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Deletes a snapshot from storage (both metadata and file)
     * 
     * @param snapshot The snapshot to delete
     * @return true if deletion was successful
     */
    public boolean deleteSnapshot(@NotNull Snapshot snapshot) {
        try {
            // Metadata and data file are removed separately, and only the metadata removal decides
            // the result.
            boolean configDeleted = false;
            boolean fileDeleted = false;
            
            // Remove from configuration
            if (snapshotsFile.exists()) {
                YamlConfiguration config = YamlConfiguration.loadConfiguration(snapshotsFile);
                // The path uses the snapshot's names as stored in the object; a case or '.'
                // difference from the file's keys means no match and a false result.
                String path = "snapshots." + snapshot.getArenaName() + "." + snapshot.getName();
                
                if (config.contains(path)) {
                    config.set(path, null);
                    
                    // Clean up empty arena sections
                    ConfigurationSection arenaSection = config.getConfigurationSection("snapshots." + snapshot.getArenaName());
                    // Drops the arena key once its last snapshot is gone so empty sections do not
                    // pile up.
                    if (arenaSection == null || arenaSection.getKeys(false).isEmpty()) {
                        config.set("snapshots." + snapshot.getArenaName(), null);
                    }
                    
                    // Metadata is saved before the data file is touched, so a failed file delete
                    // leaves an orphan that cleanupOrphanedFiles can remove later.
                    config.save(snapshotsFile);
                    configDeleted = true;
                }
            }
            
            // Delete snapshot file
            File snapshotFile = getSnapshotFile(snapshot);
            if (snapshotFile.exists()) {
                // Runs even when no metadata entry was found, so false can still come with the
                // file deleted.
                fileDeleted = snapshotFile.delete();
                if (!fileDeleted) {
                    logger.warning("Failed to delete snapshot file: " + snapshotFile.getAbsolutePath());
                }
            }
            
            // A failed file delete is only logged; true still means the metadata is gone.
            return configDeleted; // Consider success if metadata was removed
            
        } catch (IOException e) {
            logger.severe("Failed to delete snapshot '" + snapshot.getFullName() + "': " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Gets the file for a snapshot's data
     * 
     * @param snapshot The snapshot
     * @return The file where the snapshot data is stored
     */
    @NotNull
    public File getSnapshotFile(@NotNull Snapshot snapshot) {
        // The stored file name is joined onto the snapshots directory as is, so a name with path
        // separators resolves outside a flat listing.
        return new File(snapshotsDir, snapshot.getFileName());
    }
    
    /**
     * Checks if a snapshot's data file exists
     * 
     * @param snapshot The snapshot to check
     * @return true if the snapshot file exists
     */
    public boolean snapshotFileExists(@NotNull Snapshot snapshot) {
        return getSnapshotFile(snapshot).exists();
    }
    
    /**
     * Gets the size of a snapshot's data file
     * 
     * @param snapshot The snapshot
     * @return File size in bytes, or 0 if file doesn't exist
     */
    public long getSnapshotFileSize(@NotNull Snapshot snapshot) {
        File file = getSnapshotFile(snapshot);
        // A missing file reports 0, the same as an empty file.
        return file.exists() ? file.length() : 0;
    }
    
    /**
     * Loads a single snapshot from a configuration section
     * 
     * @param section The configuration section containing snapshot data
     * @return The loaded Snapshot instance, or null if section is invalid
     */
    @Nullable
    private Snapshot loadSnapshot(@Nullable ConfigurationSection section) {
        if (section == null) {
            return null;
        }
        
        try {
            // getParent is the arena section, as loadSnapshots passes a child of an arena section;
            // a section without a parent throws and the catch returns null.
            String arenaName = section.getParent().getName();
            String snapshotName = section.getName();
            String worldName = section.getString("world");
            String createdBy = section.getString("created_by", "Unknown");
            String createdAtStr = section.getString("created_at");
            String description = section.getString("description");
            // Missing counts default to 0 rather than failing the load.
            long blockCount = section.getLong("block_count", 0);
            long fileSize = section.getLong("file_size", 0);
            String fileName = section.getString("file_name");
            // Without a status key the snapshot is treated as READY.
            String statusStr = section.getString("status", "READY");
            
            if (worldName == null || worldName.trim().isEmpty()) {
                logger.warning("Snapshot '" + arenaName + ":" + snapshotName + "' has invalid world name");
                return null;
            }
            
            // The file name is required because getSnapshotFile cannot locate the data without it.
            if (fileName == null || fileName.trim().isEmpty()) {
                logger.warning("Snapshot '" + arenaName + ":" + snapshotName + "' has invalid file name");
                return null;
            }
            
            // Parse creation timestamp
            LocalDateTime createdAt = LocalDateTime.now(); // Default to now if parsing fails
            if (createdAtStr != null) {
                try {
                    createdAt = LocalDateTime.parse(createdAtStr, TIMESTAMP_FORMAT);
                } catch (DateTimeParseException e) {
                    logger.warning("Snapshot '" + arenaName + ":" + snapshotName + "' has invalid timestamp: " + createdAtStr);
                }
            }
            
            // Parse status
            Snapshot.SnapshotStatus status = Snapshot.SnapshotStatus.READY;
            try {
                // valueOf is case-sensitive; "ready" is rejected and falls back to READY with a
                // warning.
                status = Snapshot.SnapshotStatus.valueOf(statusStr);
            } catch (IllegalArgumentException e) {
                logger.warning("Snapshot '" + arenaName + ":" + snapshotName + "' has invalid status: " + statusStr);
            }
            
            // Load metadata
            ConfigurationSection metadataSection = section.getConfigurationSection("metadata");
            Map<String, Object> metadata = new HashMap<>();
            if (metadataSection != null) {
                for (String key : metadataSection.getKeys(false)) {
                    // Only top-level metadata keys are copied; a nested value is kept as its
                    // ConfigurationSection object.
                    metadata.put(key, metadataSection.get(key));
                }
            }
            
            // Build snapshot
            Snapshot.Builder builder = Snapshot.builder(snapshotName, arenaName)
                .worldName(worldName)
                .createdBy(createdBy)
                .createdAt(createdAt)
                .blockCount(blockCount)
                .fileSize(fileSize)
                .fileName(fileName)
                .status(status);
            
            if (description != null) {
                // Only set when present, so the builder's own default applies otherwise.
                builder.description(description);
            }
            
            for (Map.Entry<String, Object> entry : metadata.entrySet()) {
                builder.metadata(entry.getKey(), entry.getValue());
            }
            
            return builder.build();
            
        } catch (Exception e) {
            logger.severe("Failed to load snapshot from section: " + e.getMessage());
            return null;
        }
    }
    
    /**
     * Saves a single snapshot to a YAML configuration
     * 
     * @param config The YAML configuration to save to
     * @param snapshot The snapshot to save
     */
    private void saveSnapshot(@NotNull YamlConfiguration config, @NotNull Snapshot snapshot) {
        String path = "snapshots." + snapshot.getArenaName() + "." + snapshot.getName();
        // The old entry goes first, so a description or metadata key removed since is not kept.
        config.set(path, null);
        
        config.set(path + ".world", snapshot.getWorldName());
        config.set(path + ".created_by", snapshot.getCreatedBy());
        // Written in TIMESTAMP_FORMAT so loadSnapshot can parse it back.
        config.set(path + ".created_at", snapshot.getCreatedAt().format(TIMESTAMP_FORMAT));
        config.set(path + ".block_count", snapshot.getBlockCount());
        config.set(path + ".file_size", snapshot.getFileSize());
        config.set(path + ".file_name", snapshot.getFileName());
        // The enum name is stored so valueOf can read it back exactly.
        config.set(path + ".status", snapshot.getStatus().name());
        
        if (snapshot.getDescription() != null) {
            // With no description the key is not written.
            config.set(path + ".description", snapshot.getDescription());
        }
        
        // Save metadata
        if (!snapshot.getMetadata().isEmpty()) {
            for (Map.Entry<String, Object> entry : snapshot.getMetadata().entrySet()) {
                // Each metadata key becomes a path part, so a key with '.' is saved as nested
                // sections and reads back as one section value.
                config.set(path + ".metadata." + entry.getKey(), entry.getValue());
            }
        }
    }
    
    /**
     * Checks if the snapshots file exists
     * 
     * @return true if storage file exists
     */
    public boolean storageExists() {
        return snapshotsFile.exists();
    }
    
    /**
     * Gets information about the storage directory
     * 
     * @return Storage directory information
     */
    @NotNull
    public String getStorageInfo() {
        long totalSize = 0;
        int fileCount = 0;
        
        if (snapshotsDir.exists() && snapshotsDir.isDirectory()) {
            File[] files = snapshotsDir.listFiles();
            if (files != null) {
                for (File file : files) {
                    // Only .schem and .snapshot files count; other files in the directory are
                    // ignored.
                    if (file.isFile() && (file.getName().endsWith(".schem") || file.getName().endsWith(".snapshot"))) {
                        totalSize += file.length();
                        fileCount++;
                    }
                }
            }
        }
        
        String sizeStr;
        // Binary units: 1536 bytes shows as "1.5 KB", 1048576 as "1.0 MB".
        if (totalSize < 1024) {
            sizeStr = totalSize + " B";
        } else if (totalSize < 1024 * 1024) {
            sizeStr = String.format("%.1f KB", totalSize / 1024.0);
        } else if (totalSize < 1024 * 1024 * 1024) {
            sizeStr = String.format("%.1f MB", totalSize / (1024.0 * 1024.0));
        } else {
            sizeStr = String.format("%.1f GB", totalSize / (1024.0 * 1024.0 * 1024.0));
        }
        
        return "Storage directory: " + snapshotsDir.getAbsolutePath() + 
               " (" + fileCount + " files, " + sizeStr + " total)";
    }
    
    /**
     * Cleans up orphaned snapshot files (files without metadata)
     * 
     * @param validSnapshots Set of valid snapshot file names
     * @return Number of cleaned up files
     */
    public int cleanupOrphanedFiles(@NotNull Set<String> validSnapshots) {
        // Every matching file not named in validSnapshots is deleted, so an empty set removes all
        // .schem and .snapshot files.
        if (!snapshotsDir.exists() || !snapshotsDir.isDirectory()) {
            return 0;
        }
        
        File[] files = snapshotsDir.listFiles();
        if (files == null) {
            return 0;
        }
        
        int cleaned = 0;
        for (File file : files) {
            if (file.isFile() && (file.getName().endsWith(".schem") || file.getName().endsWith(".snapshot"))) {
                // Matching is by exact file name with case, against the names stored in metadata.
                if (!validSnapshots.contains(file.getName())) {
                    if (file.delete()) {
                        cleaned++;
                    } else {
                        logger.warning("Failed to delete orphaned snapshot file: " + file.getName());
                    }
                }
            }
        }
        
        return cleaned;
    }
}
