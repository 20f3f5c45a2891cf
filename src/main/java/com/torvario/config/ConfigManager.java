/*
 * Loads, validates and exposes the plugin's YAML settings file, and reads and writes per-arena
 * auto-restore mappings kept inside it. loadConfig is the entry point: it creates the data folder
 * and file when absent, parses the file, registers defaults, makes sure the auto-restore arenas
 * section exists, corrects out-of-range values and writes the result back. Every getter and
 * mutator works on the one in-memory config object that loading sets, so loadConfig must run
 * before any of them. The auto-restore mutators change that object and save the file at once, and
 * reloadConfig reruns the whole load.
 */
package com.torvario.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;

/**
 * Manages plugin configuration with validation, defaults, and hot-reload
 * capabilities
 */
public final class ConfigManager {

    private final JavaPlugin plugin;
    private final Logger logger;
    private final File configFile;
    /**
     * Null until loadConfig runs, and replaced by a freshly parsed object on every load or reload.
     */
    private FileConfiguration config;

    // Configuration sections
    private static final String SECTION_GENERAL = "general";
    /**
     * Top-level section names; the keys below join them with a dot because Bukkit treats dots as
     * path separators into nested YAML sections.
     */
    private static final String SECTION_PERFORMANCE = "performance";
    private static final String SECTION_STORAGE = "storage";
    private static final String SECTION_MESSAGES = "messages";
    private static final String SECTION_AUTO_RESTORE = "auto-restore";

    // Configuration keys
    private static final String KEY_DEBUG_MODE = SECTION_GENERAL + ".debug-mode";
    /**
     * With the dot join this is the nested path general -> auto-save-interval in the YAML file.
     */
    private static final String KEY_AUTO_SAVE_INTERVAL = SECTION_GENERAL + ".auto-save-interval";
    private static final String KEY_DEFAULT_LANGUAGE = SECTION_GENERAL + ".default-language";

    private static final String KEY_MAX_ARENA_SIZE = SECTION_PERFORMANCE + ".max-arena-size";
    private static final String KEY_MAX_SNAPSHOTS_PER_ARENA = SECTION_PERFORMANCE + ".max-snapshots-per-arena";
    private static final String KEY_ASYNC_OPERATIONS = SECTION_PERFORMANCE + ".async-operations";
    private static final String KEY_BATCH_SIZE = SECTION_PERFORMANCE + ".batch-size";
    private static final String KEY_MAX_CONCURRENT_RESTORES = SECTION_PERFORMANCE + ".max-concurrent-restores";

    private static final String KEY_STORAGE_TYPE = SECTION_STORAGE + ".type";
    private static final String KEY_COMPRESSION_ENABLED = SECTION_STORAGE + ".compression-enabled";
    private static final String KEY_COMPRESSION_LEVEL = SECTION_STORAGE + ".compression-level";
    private static final String KEY_CLEANUP_INTERVAL = SECTION_STORAGE + ".cleanup-interval";

    private static final String KEY_PREFIX = SECTION_MESSAGES + ".prefix";
    private static final String KEY_DATE_FORMAT = SECTION_MESSAGES + ".date-format";

    private static final String KEY_AUTO_RESTORE_ENABLED = SECTION_AUTO_RESTORE + ".enabled";
    private static final String KEY_AUTO_RESTORE_ARENAS = SECTION_AUTO_RESTORE + ".arenas";

    public ConfigManager(@NotNull JavaPlugin plugin) {
        this.plugin = plugin;
        this.logger = plugin.getLogger();
        this.configFile = new File(plugin.getDataFolder(), "config.yml");
    }

    /**
     * Load configuration from file with defaults and validation
     */
    public void loadConfig() {
        logger.info("Loading configuration...");

        try {
            // Create data folder if it doesn't exist
            if (!plugin.getDataFolder().exists()) {
                // A plugin's data folder may not exist on first run, and both copying the bundled
                // file and saving need the parent directory.
                plugin.getDataFolder().mkdirs();
            }

            // Create default config if it doesn't exist
            if (!configFile.exists()) {
                // Only a missing file triggers this; an existing file is never overwritten, so
                // user edits survive every load.
                createDefaultConfig();
            }

            // Load configuration
            config = YamlConfiguration.loadConfiguration(configFile);

            // Set defaults
            setDefaults();
            // Runs after defaults are registered because the arenas section has no default value,
            // so an empty section is created here for the auto-restore entries to be written into
            // later.
            ensureSectionsExist();

            // Validate configuration
            validateConfiguration();

            // Save any changes
            saveConfig();

            logger.info("Configuration loaded successfully");

        } catch (Exception e) {
            logger.severe("Failed to load configuration: " + e.getMessage());
            // Any failure, including a malformed YAML file or a runtime error during validation,
            // is logged and rethrown unchecked, so the caller cannot go on with a half-loaded
            // config.
            throw new RuntimeException("Configuration loading failed", e);
        }
    }

    /**
     * Create default configuration file
     */
    private void createDefaultConfig() {
        logger.info("Creating default configuration file...");

        // The bundled resource is copied byte for byte, so any comments it contains stay in the
        // user's file.
        try (InputStream inputStream = plugin.getResource("config.yml")) {
            if (inputStream != null) {
                Files.copy(inputStream, configFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                logger.info("Default configuration created");
            } else {
                // Create minimal config if resource not found
                createMinimalConfig();
            }
        } catch (IOException e) {
            logger.warning("Failed to copy default config, creating minimal config: " + e.getMessage());
            // The minimal file is built in memory and saved; loadConfig then parses it again from
            // disk right after this returns.
            createMinimalConfig();
        }
    }

    /**
     * Create minimal configuration when default resource is not available
     */
    private void createMinimalConfig() {
        // A fresh object is needed here because this runs before loadConfig has parsed anything,
        // when config may still be null.
        config = new YamlConfiguration();
        setDefaults();
        saveConfig();
    }

    /**
     * Set default configuration values
     */
    private void setDefaults() {
        // General settings
        config.addDefault(KEY_DEBUG_MODE, false);
        config.addDefault(KEY_AUTO_SAVE_INTERVAL, 300); // 5 minutes
        config.addDefault(KEY_DEFAULT_LANGUAGE, "en");

        // Performance settings
        config.addDefault(KEY_MAX_ARENA_SIZE, 1000000); // 1 million blocks
        config.addDefault(KEY_MAX_SNAPSHOTS_PER_ARENA, 10);
        config.addDefault(KEY_ASYNC_OPERATIONS, true);
        config.addDefault(KEY_BATCH_SIZE, 1000);
        config.addDefault(KEY_MAX_CONCURRENT_RESTORES, 5);

        // Storage settings
        config.addDefault(KEY_STORAGE_TYPE, "file");
        config.addDefault(KEY_COMPRESSION_ENABLED, true);
        config.addDefault(KEY_COMPRESSION_LEVEL, 6);
        config.addDefault(KEY_CLEANUP_INTERVAL, 3600); // 1 hour

        // Message settings
        config.addDefault(KEY_PREFIX, "§8[§bTorvaRio§8]§r ");
        config.addDefault(KEY_DATE_FORMAT, "yyyy-MM-dd HH:mm:ss");

        // Auto-restore settings
        config.addDefault(KEY_AUTO_RESTORE_ENABLED, false);

        // With copyDefaults on, Bukkit writes the registered defaults into the file on the next
        // save, so missing keys appear in config.yml after the first load; reads of a missing key
        // also fall back to these values.
        config.options().copyDefaults(true);
    }

    /**
     * Ensure critical configuration sections exist for runtime mutations.
     */
    private void ensureSectionsExist() {
        // The parent section is made first so that the nested arenas section below has a section
        // to live under.
        if (!config.isConfigurationSection(SECTION_AUTO_RESTORE)) {
            config.createSection(SECTION_AUTO_RESTORE);
        }

        if (!config.isConfigurationSection(KEY_AUTO_RESTORE_ARENAS)) {
            config.createSection(KEY_AUTO_RESTORE_ARENAS);
        }
    }

    /**
     * Validate configuration values and correct invalid ones
     */
    private void validateConfiguration() {
        logger.info("Validating configuration...");

        // Validate ranges
        validateIntegerRange(KEY_AUTO_SAVE_INTERVAL, 30, 3600,
                "Auto-save interval must be between 30 and 3600 seconds");
        // An out-of-range value is replaced by the midpoint of its range, not by the value
        // registered in setDefaults; for example, arena size 500 becomes (1000 + 10000000) / 2 =
        // 5000500.
        validateIntegerRange(KEY_MAX_ARENA_SIZE, 1000, 10000000,
                "Max arena size must be between 1,000 and 10,000,000 blocks");
        validateIntegerRange(KEY_MAX_SNAPSHOTS_PER_ARENA, 1, 100,
                "Max snapshots per arena must be between 1 and 100");
        validateIntegerRange(KEY_BATCH_SIZE, 100, 10000, "Batch size must be between 100 and 10,000");
        validateIntegerRange(KEY_MAX_CONCURRENT_RESTORES, 1, 20,
                "Max concurrent restores must be between 1 and 20");

        // Validate compression level
        validateCompressionLevel();

        // Validate cleanup interval
        validateIntegerRange(KEY_CLEANUP_INTERVAL, 300, 86400,
                "Cleanup interval must be between 300 and 86400 seconds");

        // Validate auto-restore entries
        validateAutoRestoreEntries();

        // Validate storage type
        String storageType = config.getString(KEY_STORAGE_TYPE, "file");
        // The check ignores case, but an accepted value is kept as written, so "Database" passes
        // and getStorageType returns "Database".
        if (!List.of("file", "database").contains(storageType.toLowerCase())) {
            logger.warning("Invalid storage type '" + storageType + "', defaulting to 'file'");
            config.set(KEY_STORAGE_TYPE, "file");
        }

        logger.info("Configuration validation completed");
    }

    /**
     * Validate auto-restore configuration entries
     */
    private void validateAutoRestoreEntries() {
        ConfigurationSection section = config.getConfigurationSection(KEY_AUTO_RESTORE_ARENAS);
        if (section == null) {
            return;
        }

        // Iterates over a copy of the key set because entries may be deleted from the same section
        // inside the loop.
        for (String arenaKey : List.copyOf(section.getKeys(false))) {
            String base = KEY_AUTO_RESTORE_ARENAS + "." + arenaKey;
            String snapshot = config.getString(base + ".snapshot", "").trim();
            int interval = config.getInt(base + ".interval-seconds", 0);

            // An entry with no snapshot name is dropped entirely, while one with a snapshot but a
            // bad interval is kept and repaired below.
            if (snapshot.isEmpty()) {
                logger.warning("Auto-restore entry for arena '" + arenaKey + "' is missing a snapshot name and will be removed");
                config.set(base, null);
                continue;
            }

            if (interval < 30 || interval > 86400) {
                logger.warning("Auto-restore interval for arena '" + arenaKey + "' must be between 30 and 86400 seconds (was: " + interval + ")");
                // Unlike validateIntegerRange, the replacement here is a fixed 300 seconds rather
                // than the midpoint of 30 and 86400.
                config.set(base + ".interval-seconds", 300);
                logger.info("Set auto-restore interval for arena '" + arenaKey + "' to default value: 300");
            }
        }
    }

    /**
     * Validate an integer configuration value is within a specified range
     */
    private void validateIntegerRange(String key, int min, int max, String errorMessage) {
        // A missing key reads as the value registered through addDefault, which lies inside every
        // range checked here.
        int value = config.getInt(key);
        if (value < min || value > max) {
            logger.warning(errorMessage + " (was: " + value + ")");
            // For example, a batch size of 50 fails the 100..10000 check and is set to (100 +
            // 10000) / 2 = 5050; auto-save becomes 1815 and max concurrent restores becomes 10.
            int defaultValue = (min + max) / 2;
            config.set(key, defaultValue);
            logger.info("Set " + key + " to default value: " + defaultValue);
        }
    }

    /**
     * Validate compression level
     */
    private void validateCompressionLevel() {
        int level = config.getInt(KEY_COMPRESSION_LEVEL);
        if (level < 0 || level > 9) {
            logger.warning("Compression level must be between 0 and 9 (was: " + level + ")");
            config.set(KEY_COMPRESSION_LEVEL, 6);
            logger.info("Set compression level to default value: 6");
        }
    }

    /**
     * Save configuration to file
     */
    public void saveConfig() {
        try {
            // A failed write is only logged, so callers continue with the in-memory values even
            // when the file on disk was not updated.
            config.save(configFile);
            logger.fine("Configuration saved");
        } catch (IOException e) {
            logger.severe("Failed to save configuration: " + e.getMessage());
        }
    }

    /**
     * Reload configuration from file
     */
    public void reloadConfig() {
        logger.info("Reloading configuration...");
        // Reloading is a full load, so defaults, validation and the write back to disk all run
        // again on the newly parsed file.
        loadConfig();
    }

    /**
     * Get debug mode status
     */
    public boolean isDebugMode() {
        // Each getter passes the same fallback as setDefaults; values that failed validation have
        // already been corrected in memory by loadConfig.
        return config.getBoolean(KEY_DEBUG_MODE, false);
    }

    /**
     * Get auto-save interval in seconds
     */
    public int getAutoSaveInterval() {
        return config.getInt(KEY_AUTO_SAVE_INTERVAL, 300);
    }

    /**
     * Get default language
     */
    public String getDefaultLanguage() {
        return config.getString(KEY_DEFAULT_LANGUAGE, "en");
    }

    /**
     * Get maximum arena size
     */
    public int getMaxArenaSize() {
        return config.getInt(KEY_MAX_ARENA_SIZE, 1000000);
    }

    /**
     * Get maximum snapshots per arena
     */
    public int getMaxSnapshotsPerArena() {
        return config.getInt(KEY_MAX_SNAPSHOTS_PER_ARENA, 10);
    }

    /**
     * Check if async operations are enabled
     */
    public boolean isAsyncOperationsEnabled() {
        return config.getBoolean(KEY_ASYNC_OPERATIONS, true);
    }

    /**
     * Get batch size for operations
     */
    public int getBatchSize() {
        return config.getInt(KEY_BATCH_SIZE, 1000);
    }

    /**
     * Get maximum concurrent restores
     */
    public int getMaxConcurrentRestores() {
        return config.getInt(KEY_MAX_CONCURRENT_RESTORES, 5);
    }

    /**
     * Get storage type
     */
    public String getStorageType() {
        return config.getString(KEY_STORAGE_TYPE, "file");
    }

    /**
     * Check if compression is enabled
     */
    public boolean isCompressionEnabled() {
        return config.getBoolean(KEY_COMPRESSION_ENABLED, true);
    }

    /**
     * Get compression level
     */
    public int getCompressionLevel() {
        return config.getInt(KEY_COMPRESSION_LEVEL, 6);
    }

    /**
     * Get cleanup interval in seconds
     */
    public int getCleanupInterval() {
        return config.getInt(KEY_CLEANUP_INTERVAL, 3600);
    }

    /**
     * Get message prefix
     */
    public String getMessagePrefix() {
        return config.getString(KEY_PREFIX, "§8[§bTorvaRio§8]§r ");
    }

    /**
     * Get date format
     */
    public String getDateFormat() {
        return config.getString(KEY_DATE_FORMAT, "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Check whether auto-restore functionality is enabled
     */
    public boolean isAutoRestoreEnabled() {
        return config.getBoolean(KEY_AUTO_RESTORE_ENABLED, false);
    }

    /**
     * Update auto-restore enabled flag
     */
    public void setAutoRestoreEnabled(boolean enabled) {
        config.set(KEY_AUTO_RESTORE_ENABLED, enabled);
        saveConfig();
    }

    /**
     * Retrieve all configured auto-restore entries keyed by arena name
     */
    @NotNull
    public Map<String, AutoRestoreEntry> getAutoRestoreEntries() {
        // Only entries under auto-restore.arenas are read; the enabled flag is not consulted, so
        // callers check isAutoRestoreEntries and isAutoRestoreEnabled separately.
        ConfigurationSection section = config.getConfigurationSection(KEY_AUTO_RESTORE_ARENAS);
        if (section == null) {
            return Map.of();
        }

        Map<String, AutoRestoreEntry> entries = new LinkedHashMap<>();
        for (String arenaKey : section.getKeys(false)) {
            String base = KEY_AUTO_RESTORE_ARENAS + "." + arenaKey;
            String snapshot = config.getString(base + ".snapshot", "").trim();
            int interval = config.getInt(base + ".interval-seconds", 0);

            // Applies the same rules as validateAutoRestoreEntries, so an entry saved with a bad
            // interval after loading is skipped here until the next load repairs it.
            if (snapshot.isEmpty() || interval < 30 || interval > 86400) {
                continue;
            }

            // Keys are lower-cased for lookup while the entry keeps the key's original spelling;
            // if two keys differ only in case, the later one replaces the earlier in the map.
            entries.put(arenaKey.toLowerCase(), new AutoRestoreEntry(arenaKey, snapshot, interval));
        }

        // Map.copyOf returns an unmodifiable map whose iteration order is unspecified, so the
        // LinkedHashMap's order is not carried over to callers.
        return Map.copyOf(entries);
    }

    /**
     * Persist an auto-restore mapping for an arena
     */
    public void setAutoRestoreEntry(@NotNull String arenaName, @NotNull String snapshotName, int intervalSeconds) {
        String sanitizedArenaName = arenaName.toLowerCase();
        String base = KEY_AUTO_RESTORE_ARENAS + "." + sanitizedArenaName;

        // Removing first clears any existing key that matches ignoring case, such as "Arena1",
        // before the entry is rewritten under the lower-cased key; when a match is found this also
        // saves once on its own.
        removeAutoRestoreEntry(arenaName);

        config.set(base + ".snapshot", snapshotName);
        // The interval is stored as given without the 30..86400 check, and an out-of-range value
        // is reset to 300 on the next load.
        config.set(base + ".interval-seconds", intervalSeconds);
        // Adding any mapping also switches the global auto-restore flag on.
        config.set(KEY_AUTO_RESTORE_ENABLED, true);
        saveConfig();
    }

    /**
     * Remove an auto-restore mapping for an arena
     */
    public boolean removeAutoRestoreEntry(@NotNull String arenaName) {
        ConfigurationSection section = config.getConfigurationSection(KEY_AUTO_RESTORE_ARENAS);
        if (section == null) {
            return false;
        }

        // Stops at the first key that matches ignoring case, so if two keys differ only in case,
        // one call removes just one of them.
        for (String key : section.getKeys(false)) {
            if (key.equalsIgnoreCase(arenaName)) {
                // Setting a path to null deletes that arena's whole subsection, both snapshot and
                // interval.
                config.set(KEY_AUTO_RESTORE_ARENAS + "." + key, null);
                saveConfig();
                return true;
            }
        }

        return false;
    }

    /**
     * Get the raw configuration object (use sparingly)
     */
    @NotNull
    public FileConfiguration getConfig() {
        // Returns the live object: changes made through it reach disk only after saveConfig, and
        // after a reload this reference no longer points to the object the manager uses.
        return config;
    }

    /**
     * Structured configuration entry describing an auto-restore mapping
     */
    public static final class AutoRestoreEntry {
        /**
         * Holds the arena key in its original case as found in the file, while
         * getAutoRestoreEntries keys the map by the lower-cased form.
         */
        private final String arenaName;
        private final String snapshotName;
        private final int intervalSeconds;

        public AutoRestoreEntry(@NotNull String arenaName, @NotNull String snapshotName, int intervalSeconds) {
            this.arenaName = arenaName;
            this.snapshotName = snapshotName;
            this.intervalSeconds = intervalSeconds;
        }

        @NotNull
        public String getArenaName() {
            return arenaName;
        }

        @NotNull
        public String getSnapshotName() {
            return snapshotName;
        }

        public int getIntervalSeconds() {
            return intervalSeconds;
        }
    }
}
