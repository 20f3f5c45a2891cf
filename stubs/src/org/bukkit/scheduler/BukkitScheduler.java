package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;

/**
 * Stand-in for Paper's API (not the real one): runs tasks on the server's main thread, at 20
 * ticks a second. Whoever calls {@link #tick()} is the main thread.
 */
public final class BukkitScheduler {

    private final List<BukkitTask> tasks = new ArrayList<>();
    private long currentTick;

    /** Runs the task on the next tick. */
    public BukkitTask runTask(Plugin plugin, Runnable runnable) {
        // The plug-in is ignored, even null; Bukkit rejects a null or disabled plug-in.
        return schedule(runnable, 1, 0);
    }

    /** Runs the task after delay ticks, then every period ticks until it is cancelled. */
    public BukkitTask runTaskTimer(Plugin plugin, Runnable runnable, long delay, long period) {
        // A period of 0 runs once here; Bukkit repeats it every tick.
        return schedule(runnable, Math.max(1, delay), period);
    }

    private synchronized BukkitTask schedule(Runnable runnable, long delay, long period) {
        BukkitTask task = new BukkitTask(runnable, currentTick + delay, period);
        tasks.add(task);
        return task;
    }

    /** Stand-in: true while a one-time task waits or runs. */
    public synchronized boolean hasPendingTasks() {
        return tasks.stream().anyMatch(task -> task.period <= 0 && !task.cancelled);
    }

    /** Stand-in: advances one tick and runs the tasks that are due. */
    public void tick() {
        List<BukkitTask> due;
        synchronized (this) {
            currentTick++;
            tasks.removeIf(task -> task.cancelled);
            due = tasks.stream().filter(task -> task.nextTick <= currentTick).toList();
        }
        for (BukkitTask task : due) {
            try {
                if (!task.cancelled) {
                    task.runnable.run();
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            synchronized (this) {
                if (task.period > 0) {
                    task.nextTick += task.period;
                } else {
                    tasks.remove(task);
                }
            }
        }
    }
}
