// Stand-in for the Paper server: runs delayed and repeating tasks on the main thread as ticks pass.
package org.bukkit.scheduler;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private final Server server;
    private final Map<Integer, BukkitTask> tasks = new LinkedHashMap<>();
    private int nextId = 1;
    private long now;

    public BukkitScheduler(Server server) { this.server = server; }

    public int scheduleSyncRepeatingTask(Plugin plugin, Runnable body, long delay, long period) {
        return add(plugin, body, delay, Math.max(1, period)).getTaskId();
    }

    public BukkitTask runTaskLater(Plugin plugin, Runnable body, long delay) { return add(plugin, body, delay, 0); }

    private BukkitTask add(Plugin plugin, Runnable body, long delay, long period) {
        BukkitTask task = new BukkitTask(this, nextId++, plugin, body, now + Math.max(1, delay), period);
        tasks.put(task.id, task);
        return task;
    }

    public void cancelTask(int id) { tasks.remove(id); }
    public void cancelTasks(Plugin plugin) { tasks.values().removeIf(task -> task.owner == plugin); }

    /** One tick: every task that is due runs; a repeating one is due again a period later. */
    public void tick() {
        now++;
        for (BukkitTask task : List.copyOf(tasks.values())) {
            if (task.due > now || !tasks.containsKey(task.id)) continue;
            if (task.period > 0) task.due = now + task.period; else tasks.remove(task.id);
            try { task.body.run(); }
            catch (RuntimeException ex) { server.getPluginManager().logger().log(Level.WARNING, "Task " + task.id + " failed", ex); }
        }
    }
}
