// Stand-in for the Bukkit API: timer tasks on a background thread; a tick lasts standin.tick.micros (default 50 ms).
package org.bukkit.scheduler;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {

    private final long tickMicros = Long.getLong("standin.tick.micros", 50000);
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    /**
     * Returns nothing here, whereas Bukkit returns a BukkitTask that can be cancelled.
     */
    public void runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        executor.scheduleAtFixedRate(task, delay * tickMicros, period * tickMicros, TimeUnit.MICROSECONDS);
    }
}
