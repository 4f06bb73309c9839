// Stand-in for the Bukkit API (only the members the loader calls), run by standin.HostServer.
package org.bukkit;

import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {

    private static final PluginManager pluginManager = new PluginManager();
    private static final BukkitScheduler scheduler = new BukkitScheduler();

    /**
     * Always a fixed string here, while real Bukkit reports the running server's version.
     */
    public static String getBukkitVersion() { return "1.20.4-R0.1-SNAPSHOT"; }
    public static PluginManager getPluginManager() { return pluginManager; }
    public static BukkitScheduler getScheduler() { return scheduler; }
}
