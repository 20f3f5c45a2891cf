/*
 * Restores arenas from named snapshots on a repeating timer, with one Bukkit scheduler task for
 * each configured entry, kept under the arena's lowercased name. reloadSchedules cancels all
 * tasks, reads the config and hands each entry to scheduleEntry, which checks that the arena and
 * snapshot exist before starting a timer. Each timer run goes through triggerRestore, which checks
 * both again, cancels its own task when either is gone, and skips a round while a restore of that
 * arena is still running. The scheduledTasks map is shared by scheduling, cancellation and the
 * count and lookup methods, and shutdown empties it.
 */
package com.torvario.core;

import com.torvario.config.ConfigManager;
import com.torvario.model.Arena;
import com.torvario.model.Snapshot;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;
import org.jetbrains.annotations.NotNull;

/**
 * Manages scheduled automatic restores for configured arenas.
 */
public final class AutoRestoreManager {

    private final JavaPlugin plugin;
    private final ConfigManager configManager;
    private final ArenaManager arenaManager;
    private final SnapshotManager snapshotManager;
    private final RestoreManager restoreManager;
    private final Logger logger;
    /**
     * Keyed by lowercased arena name, so lookups and cancellation ignore case in the same way
     * ArenaManager's arena lookups do.
     */
    private final Map<String, BukkitTask> scheduledTasks;

    public AutoRestoreManager(@NotNull JavaPlugin plugin,
                              @NotNull ConfigManager configManager,
                              @NotNull ArenaManager arenaManager,
                              @NotNull SnapshotManager snapshotManager,
                              @NotNull RestoreManager restoreManager) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.arenaManager = arenaManager;
        this.snapshotManager = snapshotManager;
        this.restoreManager = restoreManager;
        this.logger = plugin.getLogger();
        this.scheduledTasks = new ConcurrentHashMap<>();
    }

    /**
     * Reloads all scheduled auto-restore tasks from config.
     */
    public void reloadSchedules() {
        // Cancelling first means a reload never leaves old timers running beside new ones. A
        // disabled or empty config therefore ends with no tasks at all.
        cancelAllSchedules();

        if (!configManager.isAutoRestoreEnabled()) {
            logger.info("Auto-restore schedules are disabled");
            return;
        }

        Map<String, ConfigManager.AutoRestoreEntry> entries = configManager.getAutoRestoreEntries();
        if (entries.isEmpty()) {
            logger.info("No auto-restore schedules configured");
            return;
        }

        for (ConfigManager.AutoRestoreEntry entry : entries.values()) {
            scheduleEntry(entry);
        }

        // Counts only entries that passed the arena and snapshot checks, because skipped entries
        // never reach the map.
        logger.info("Loaded " + scheduledTasks.size() + " auto-restore schedule(s)");
    }

    /**
     * Cancels all running scheduled auto-restore tasks.
     */
    public void shutdown() {
        cancelAllSchedules();
    }

    /**
     * Checks if an arena currently has a scheduled auto-restore.
     *
     * @param arenaName the arena name
     * @return true when scheduled
     */
    public boolean isArenaScheduled(@NotNull String arenaName) {
        return scheduledTasks.containsKey(arenaName.toLowerCase());
    }

    /**
     * Gets the number of active scheduled auto-restores.
     */
    public int getScheduledCount() {
        return scheduledTasks.size();
    }

    private void scheduleEntry(@NotNull ConfigManager.AutoRestoreEntry entry) {
        Arena arena = arenaManager.getArena(entry.getArenaName());
        Snapshot snapshot = snapshotManager.getSnapshot(entry.getArenaName(), entry.getSnapshotName());

        if (arena == null) {
            logger.warning("Skipping auto-restore for unknown arena '" + entry.getArenaName() + "'");
            return;
        }

        if (snapshot == null) {
            logger.warning("Skipping auto-restore for arena '" + entry.getArenaName()
                    + "' because snapshot '" + entry.getSnapshotName() + "' does not exist");
            return;
        }

        // The scheduler counts 20 ticks per second, so 300 seconds becomes 6000 ticks. Using the
        // same value as both delay and period puts the first restore one full interval after
        // scheduling.
        long intervalTicks = entry.getIntervalSeconds() * 20L;
        BukkitTask task = Bukkit.getScheduler().runTaskTimer(
                plugin,
                () -> triggerRestore(entry),
                intervalTicks,
                intervalTicks);

        scheduledTasks.put(entry.getArenaName().toLowerCase(), task);
        logger.info("Scheduled auto-restore for arena '" + entry.getArenaName()
                + "' every " + entry.getIntervalSeconds() + " seconds using snapshot '"
                + entry.getSnapshotName() + "'");
    }

    /**
     * Runs on every timer tick and looks the arena and snapshot up again, because either may be
     * deleted after the schedule was made. A missing one cancels the schedule instead of retrying.
     */
    private void triggerRestore(@NotNull ConfigManager.AutoRestoreEntry entry) {
        Arena arena = arenaManager.getArena(entry.getArenaName());
        if (arena == null) {
            logger.warning("Cancelling auto-restore for missing arena '" + entry.getArenaName() + "'");
            cancelSchedule(entry.getArenaName());
            return;
        }

        Snapshot snapshot = snapshotManager.getSnapshot(entry.getArenaName(), entry.getSnapshotName());
        if (snapshot == null) {
            logger.warning("Cancelling auto-restore for arena '" + entry.getArenaName()
                    + "' because snapshot '" + entry.getSnapshotName() + "' no longer exists");
            cancelSchedule(entry.getArenaName());
            return;
        }

        // Only this round is skipped. The timer keeps running and tries again after the next
        // interval.
        if (restoreManager.isArenaBeingRestored(arena)) {
            logger.fine("Skipping scheduled restore for arena '" + entry.getArenaName()
                    + "' because a restore is already running");
            return;
        }

        // The console sender stands as the one who started the restore. Errors are only logged and
        // the schedule is kept, so one failed restore does not stop later ones.
        restoreManager.restoreArena(arena, snapshot, Bukkit.getConsoleSender())
                .whenComplete((result, throwable) -> {
                    if (throwable != null) {
                        logger.warning("Scheduled restore failed for arena '" + entry.getArenaName()
                                + "': " + throwable.getMessage());
                        return;
                    }

                    if (!result.isSuccess()) {
                        logger.warning("Scheduled restore failed for arena '" + entry.getArenaName()
                                + "': " + result.getErrorMessage());
                    }
                });
    }

    private void cancelAllSchedules() {
        for (BukkitTask task : scheduledTasks.values()) {
            task.cancel();
        }
        // Clearing after cancelling keeps the count and isArenaScheduled consistent with the
        // cancelled tasks.
        scheduledTasks.clear();
    }

    private void cancelSchedule(@NotNull String arenaName) {
        // remove returns the task only if one is stored, so a second call for the same arena, or a
        // call for an arena that was never scheduled, does nothing.
        BukkitTask task = scheduledTasks.remove(arenaName.toLowerCase());
        if (task != null) {
            task.cancel();
        }
    }
}
