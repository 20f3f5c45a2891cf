package com.torvario.integration;

import com.sk89q.worldedit.LocalSession;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldedit.bukkit.WorldEditPlugin;
import com.sk89q.worldedit.regions.Region;
import com.sk89q.worldedit.session.SessionManager;
import com.sk89q.worldedit.world.World;

import java.util.logging.Logger;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * WorldEdit integration manager.
 * Provides safe access to WorldEdit functionality for arena and snapshot operations.
 */
public final class WorldEditIntegration {

    private final JavaPlugin plugin;
    private final Logger logger;

    private WorldEditPlugin worldEditPlugin;

    private boolean isAvailable;

    /**
     * Creates a new WorldEdit integration instance.
     *
     * @param plugin the main plugin instance
     */
    public WorldEditIntegration(@NotNull final JavaPlugin plugin) {
        this.plugin = plugin;
        this.logger = plugin.getLogger();
        this.isAvailable = false;
        initialize();
    }

    /**
     * Initializes WorldEdit integration and checks availability.
     */
    private void initialize() {
        try {
            // Check if WorldEdit plugin is available
            final Plugin worldEditBukkit = plugin.getServer().getPluginManager().getPlugin("WorldEdit");
            // Both a missing and a disabled WorldEdit leave isAvailable false and worldEditPlugin
            // null, so every public method below falls back to its unavailable result instead of
            // throwing.
            if (worldEditBukkit == null) {
                logger.severe("WorldEdit plugin not found! TorvaRio requires WorldEdit to function.");
                return;
            }

            if (!worldEditBukkit.isEnabled()) {
                logger.severe("WorldEdit plugin is not enabled! TorvaRio requires WorldEdit to function.");
                return;
            }

            // Validate WorldEdit instance
            if (worldEditBukkit instanceof WorldEditPlugin) {
                this.worldEditPlugin = (WorldEditPlugin) worldEditBukkit;
                this.isAvailable = true;

                logger.info("WorldEdit integration initialized successfully (Version: " +
                           worldEditPlugin.getPluginMeta().getVersion() + ")");
            } else {
                logger.severe("Invalid WorldEdit plugin instance!");
            }

        } catch (Exception e) {
            logger.severe("Failed to initialize WorldEdit integration: " + e.getMessage());
            e.printStackTrace();
            this.isAvailable = false;
        }
    }

    /**
     * Checks if WorldEdit integration is available and working.
     *
     * @return true if WorldEdit is available
     */
    public boolean isAvailable() {
        // Rechecked on every call because WorldEdit can be disabled after startup; the stored flag
        // alone would go stale.
        return isAvailable && worldEditPlugin != null && worldEditPlugin.isEnabled();
    }

    /**
     * Gets the current selection region for a player.
     *
     * @param player the player to get selection for
     * @return the selection region, or null if no selection or WorldEdit unavailable
     */
    @Nullable
    public Region getPlayerSelection(@NotNull final Player player) {
        if (!isAvailable()) {
            logger.warning("WorldEdit not available when getting player selection");
            return null;
        }

        try {
            final SessionManager sessionManager = WorldEdit.getInstance().getSessionManager();
            // The session is looked up per player, and the selection is read for the player's
            // current world, so a selection made in another world does not count here.
            final LocalSession session = sessionManager.get(BukkitAdapter.adapt(player));
            final World world = BukkitAdapter.adapt(player.getWorld());

            Region selection = session.getSelection(world);
            // No selection in this world gives null, the same result as WorldEdit being
            // unavailable or the lookup failing, so callers cannot tell these cases apart.
            if (selection == null) {
                return null;
            }

            logger.fine("Retrieved WorldEdit selection for player " + player.getName() +
                       " (size: " + selection.getVolume() + " blocks)");

            return selection;

        } catch (Exception e) {
            logger.warning("Failed to get WorldEdit selection for player " + player.getName() +
                          ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Checks if the player has a valid selection.
     *
     * @param player the player to check
     * @return true if player has a valid selection
     */
    public boolean hasValidSelection(@NotNull final Player player) {
        final Region selection = getPlayerSelection(player);
        // A region whose volume is zero or below is treated the same as having no selection.
        return selection != null && selection.getVolume() > 0;
    }

    /**
     * Gets the volume (block count) of a region.
     *
     * @param region the region to calculate volume for
     * @return the number of blocks in the region
     */
    public long getRegionVolume(@NotNull final Region region) {
        try {
            // Any failure while computing the volume is reported as 0, which callers will see as
            // an empty region.
            return region.getVolume();
        } catch (Exception e) {
            logger.warning("Failed to calculate region volume: " + e.getMessage());
            return 0;
        }
    }

    /**
     * Checks if a region is within valid bounds for arena creation.
     *
     * @param region the region to check
     * @param maxSize maximum allowed volume
     * @return true if region is valid for arena creation
     */
    public boolean isValidArenaRegion(@NotNull final Region region, final long maxSize) {
        try {
            final long volume = region.getVolume();

            // Check volume constraints
            if (volume < 1) {
                return false; // Too small
            }

            if (volume > maxSize) {
                return false; // Too large
            }

            return true;

        } catch (Exception e) {
            logger.warning("Failed to validate arena region: " + e.getMessage());
            return false;
        }
    }

    /**
     * Gets the WorldEdit plugin instance.
     *
     * @return the WorldEdit plugin or null if not available
     */
    @Nullable
    public WorldEditPlugin getWorldEditPlugin() {
        return isAvailable() ? worldEditPlugin : null;
    }

    /**
     * Gets the WorldEdit version for debugging.
     *
     * @return the WorldEdit version string
     */
    @NotNull
    public String getVersion() {
        if (!isAvailable()) {
            return "Unknown";
        }
        // Safe to dereference here because isAvailable() has just confirmed worldEditPlugin is
        // non-null.
        return worldEditPlugin.getPluginMeta().getVersion();
    }

    /**
     * Checks if WorldEdit async operations are supported.
     * 6.x versions are treated as not supporting async operations.
     *
     * @return true if async operations are supported
     */
    public boolean supportsAsyncOperations() {
        if (!isAvailable()) {
            return false;
        }

        final String version = getVersion();

        try {
            // Older versions might have issues with async operations
            return !version.startsWith("6.") && !version.equals("Unknown");

        } catch (Exception e) {
            logger.warning("Failed to check WorldEdit async support: " + e.getMessage());
            return false;
        }
    }

    /**
     * Provides debug information about WorldEdit integration.
     *
     * @return formatted debug information
     */
    @NotNull
    public String getDebugInfo() {
        if (!isAvailable()) {
            return "WorldEdit: NOT AVAILABLE";
        }

        final StringBuilder info = new StringBuilder();
        info.append("WorldEdit Integration:\n");
        info.append("  Version: ").append(getVersion()).append("\n");
        info.append("  Plugin Enabled: ").append(worldEditPlugin.isEnabled()).append("\n");
        info.append("  Async Support: ").append(supportsAsyncOperations()).append("\n");

        return info.toString();
    }
}
