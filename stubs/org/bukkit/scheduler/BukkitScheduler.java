// Stand-in for Bukkit's scheduler: sync tasks run on the main thread, async ones on their own.
package org.bukkit.scheduler;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
    public final BlockingQueue<Runnable> mainThreadTasks = new LinkedBlockingQueue<Runnable>();

    public void scheduleSyncDelayedTask(JavaPlugin plugin, Runnable task) {
        mainThreadTasks.add(task);
    }

    public void scheduleAsyncDelayedTask(JavaPlugin plugin, Runnable task) {
        new Thread(task).start();
    }
}
