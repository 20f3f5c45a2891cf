package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * Stand-in for Paper's API (not the real one): a task that schedules itself.
 */
public abstract class BukkitRunnable implements Runnable {

    public BukkitTask runTask(Plugin plugin) {
        // Scheduling twice is allowed here; Bukkit throws.
        return Bukkit.getScheduler().runTask(plugin, this);
    }
}
