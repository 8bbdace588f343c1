// Stand-in for the Bukkit API: runs plug-in tasks on the server's ticks.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;

public final class BukkitScheduler {
    private static final class Task {
        final Runnable run;
        final long period;
        long due;

        Task(Runnable run, long due, long period) { this.run = run; this.due = due; this.period = period; }
    }

    private final List<Task> tasks = new ArrayList<>();
    private long tick;

    public void runTask(Plugin plugin, Runnable task) { runTaskLater(plugin, task, 1); }
    public synchronized void runTaskLater(Plugin plugin, Runnable task, long delay) { tasks.add(new Task(task, tick + Math.max(1, delay), 0)); }
    public synchronized void runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { tasks.add(new Task(task, tick + Math.max(1, delay), Math.max(1, period))); }

    /** One server tick: runs every task that is due, for the stand-in server. */
    public void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            tick++;
            for (Task t : tasks) if (t.due <= tick) { due.add(t); t.due += t.period; }
            tasks.removeIf(t -> t.period == 0 && due.contains(t));
        }
        due.forEach(t -> t.run.run());
    }
}
