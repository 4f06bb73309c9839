// Stand-in for the Bukkit API: only the members the loader and the host call.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

public interface Plugin {

    File getDataFolder();
    Logger getLogger();
    void onLoad();
    void onEnable();
    void onDisable();
}
