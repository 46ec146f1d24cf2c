// Stand-in for the Bukkit server's API: the scheduler of the server's main thread, 20 ticks a
// second. The stand-in server advances it.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
	private static class Task {
		Runnable runnable;
		long next;
		long period;
	}

	private final Map<Integer, Task> tasks = new LinkedHashMap<Integer, Task>();
	private long tick = 0;
	private int lastId = 0;

	/** Runs the task first after delay ticks, then every period ticks, until it is cancelled. */
	public int scheduleSyncRepeatingTask(JavaPlugin plugin, Runnable runnable, long delay, long period) {
		Task task = new Task();
		task.runnable = runnable;
		task.next = tick + delay;
		// A negative period repeats every tick here. CraftBukkit runs such a task only once.
		task.period = Math.max(period, 1);
		tasks.put(++lastId, task);
		return lastId;
	}

	public void cancelTask(int taskId) {
		tasks.remove(taskId);
	}

	public void cancelAllTasks() {
		tasks.clear();
	}

	/** Advances one tick and runs the tasks that are due. */
	public void tick() {
		tick++;
		for (Map.Entry<Integer, Task> entry : new ArrayList<Map.Entry<Integer, Task>>(tasks.entrySet())) {
			Task task = entry.getValue();
			if (task.next <= tick && tasks.containsKey(entry.getKey())) {
				task.next = tick + task.period;
				try {
					task.runnable.run();
				} catch (RuntimeException ex) {
					// A server logs a failing task and goes on.
					ex.printStackTrace();
				}
			}
		}
	}
}
