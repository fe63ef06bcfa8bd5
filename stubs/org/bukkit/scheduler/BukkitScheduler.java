/*
 * Stand-in for Paper's API: runs plug-in tasks by server tick. A task asked for with a delay of 0
 * or 1 runs in the next tick; a disabled plug-in can't schedule, and its tasks stop.
 */
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {

    private final List<BukkitTask> tasks = new ArrayList<>();
    private long currentTick;
    private int nextId = 1;

    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return runTaskLater(plugin, task, 0L);
    }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, 0L);
    }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, Math.max(1L, period));
    }

    private BukkitTask schedule(Plugin plugin, Runnable task, long delay, long period) {
        if (!plugin.isEnabled()) {
            throw new IllegalStateException("Plugin " + plugin.getName() + " attempted to register task while disabled");
        }
        BukkitTask scheduled = new BukkitTask(nextId++, plugin, task, currentTick + Math.max(1L, delay), period);
        tasks.add(scheduled);
        return scheduled;
    }

    public void cancelTasks(Plugin plugin) {
        for (BukkitTask task : tasks) {
            if (task.getOwner() == plugin) {
                task.cancel();
            }
        }
    }

    /** One server tick: runs every task that falls due, in the order they are due. */
    public void tick() {
        currentTick++;
        tasks.removeIf(BukkitTask::isCancelled);
        List<BukkitTask> due = new ArrayList<>();
        for (BukkitTask task : tasks) {
            if (task.nextRun() <= currentTick) {
                due.add(task);
            }
        }
        due.sort(Comparator.comparingLong(BukkitTask::nextRun).thenComparingInt(BukkitTask::getTaskId));
        for (BukkitTask task : due) {
            if (task.isCancelled() || !task.getOwner().isEnabled()) {
                task.cancel();
                continue;
            }
            try {
                task.run();
            } catch (RuntimeException e) {
                task.getOwner().getLogger().log(Level.WARNING, "Task #" + task.getTaskId() + " failed", e);
            }
        }
    }
}
