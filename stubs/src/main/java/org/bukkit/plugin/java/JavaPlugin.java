// Stand-in for the Bukkit API: a plugin set up by the stand-in's PluginManager.
package org.bukkit.plugin.java;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {

    private PluginDescriptionFile description;
    private File file;

    /** Called by the stand-in's PluginManager once the plugin is created. */
    public final void init(PluginDescriptionFile description, File file) {
        this.description = description;
        this.file = file;
    }

    public PluginDescriptionFile getDescription() { return description; }
    public File getFile() { return file; }
    @Override public File getDataFolder() { return new File(file.getParentFile(), description.getName()); }
    /**
     * A plain logger named after the plugin, where real Bukkit gives a PluginLogger that prefixes
     * messages.
     */
    @Override public Logger getLogger() { return Logger.getLogger(description.getName()); }
    @Override public void onLoad() { }
    @Override public void onEnable() { }
    @Override public void onDisable() { }
}
