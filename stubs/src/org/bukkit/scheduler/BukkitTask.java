package org.bukkit.scheduler;

/**
 * Stand-in for Paper's API (not the real one): a task the scheduler runs at a tick, once or every
 * period.
 */
public final class BukkitTask {

    final Runnable runnable;
    final long period;
    long nextTick;
    volatile boolean cancelled;

    BukkitTask(Runnable runnable, long nextTick, long period) {
        this.runnable = runnable;
        this.nextTick = nextTick;
        this.period = period;
    }

    public void cancel() {
        cancelled = true;
    }
}
