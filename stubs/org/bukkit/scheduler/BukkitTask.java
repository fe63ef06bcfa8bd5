/* Stand-in for Paper's API: a scheduled task, run once or every period ticks until cancelled. */
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public class BukkitTask {

    private final int taskId;
    private final Plugin owner;
    private final Runnable task;
    private final long period;
    private long nextRun;
    private boolean cancelled;

    BukkitTask(int taskId, Plugin owner, Runnable task, long nextRun, long period) {
        this.taskId = taskId;
        this.owner = owner;
        this.task = task;
        this.nextRun = nextRun;
        this.period = period;
    }

    public int getTaskId() {
        return taskId;
    }

    public Plugin getOwner() {
        return owner;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void cancel() {
        cancelled = true;
    }

    long nextRun() {
        return nextRun;
    }

    /** Runs the task; a repeating one is due again a period later. False once it's done for good. */
    boolean run() {
        task.run();
        if (period <= 0) {
            cancelled = true;
            return false;
        }
        nextRun += period;
        return !cancelled;
    }
}
