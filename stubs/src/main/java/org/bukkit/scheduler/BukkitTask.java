// Stand-in for the Paper server: a task waiting in the scheduler.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/**
 * A class in this stub, while Bukkit's BukkitTask is an interface.
 */
public class BukkitTask {
    final int id;
    final Plugin owner;
    final Runnable body;
    final long period;
    long due;
    private final BukkitScheduler scheduler;

    BukkitTask(BukkitScheduler scheduler, int id, Plugin owner, Runnable body, long due, long period) {
        this.scheduler = scheduler; this.id = id; this.owner = owner; this.body = body; this.due = due; this.period = period;
    }

    public int getTaskId() { return id; }
    public void cancel() { scheduler.cancelTask(id); }
}
