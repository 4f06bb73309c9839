/*
 * Loads and enables a plugin jar that sits outside the plugins folder by handing it to Bukkit's
 * PluginManager at runtime. inject runs the steps a server normally performs at startup (load,
 * onLoad, enable) and keeps the resulting Plugin. disable later uses that same reference to stop
 * it. Any failure is logged and leaves the server running without the core.
 */
package com.nordanor.vizzory.bukkit.injector;

import com.nordanor.vizzory.api.LoaderAPI;

import java.io.File;

import org.bukkit.Bukkit;
import org.bukkit.plugin.InvalidDescriptionException;
import org.bukkit.plugin.InvalidPluginException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

public class CoreInjector {

    private final LoaderAPI api;
    /**
     * Holds the result of loadPlugin. Null means nothing was loaded and makes disable a no-op.
     */
    private Plugin loadedCorePlugin;

    public CoreInjector(LoaderAPI api) {
        this.api = api;
    }

    public void inject(File corePluginFile) {
        if (corePluginFile == null || !corePluginFile.exists() || !corePluginFile.isFile()) {
            api.warn("Vizzory-Core file is missing or invalid! Waiting for download logic to complete.");
            // Returning here leaves loadedCorePlugin null, so a later call to disable does
            // nothing.
            return;
        }

        api.info("Attempting to inject Vizzory-Core into the server...");
        PluginManager pluginManager = Bukkit.getPluginManager();

        try {
            loadedCorePlugin = pluginManager.loadPlugin(corePluginFile);
        } catch (InvalidPluginException e) {
            api.error("Failed to load Vizzory-Core: The file is not a valid Bukkit plugin.");
            e.printStackTrace();
            return;
        } catch (InvalidDescriptionException e) {
            api.error("Failed to load Vizzory-Core: The plugin.yml file is corrupted or invalid.");
            e.printStackTrace();
            return;
        } catch (Exception e) {
            api.error("An unexpected error occurred while reading the Vizzory-Core file: " + e.getMessage());
            e.printStackTrace();
            return;
        }

        if (loadedCorePlugin == null) {
            api.error("PluginManager returned a null plugin for Vizzory-Core. Injection aborted.");
            return;
        }

        try {
            api.info("Initializing Vizzory-Core...");
            // loadPlugin only creates the plugin instance, so onLoad is called by hand before
            // enablePlugin. This is the same order the server uses for its own plugins.
            loadedCorePlugin.onLoad();
            api.info("Enabling Vizzory-Core...");
            pluginManager.enablePlugin(loadedCorePlugin);

            // Bukkit's enablePlugin logs and swallows errors thrown by the plugin's onEnable, so
            // the enabled state is checked here instead of relying on the absence of an exception.
            if (pluginManager.isPluginEnabled(loadedCorePlugin)) {
                api.info("Vizzory-Core successfully injected and fully operational!");
            } else {
                api.error("Vizzory-Core was injected but failed to enable correctly. Check previous console errors.");
            }
        } catch (Throwable t) {
            api.error("=========================================");
            api.error("CRITICAL ERROR ENABLING VIZZORY-CORE!");
            api.error("Reason: " + t);
            api.error("=========================================");
            t.printStackTrace();

            // Rolls back a partial enable. If the failure came before the core was marked enabled,
            // disable finds it not enabled and does nothing.
            disable();
        }
    }

    public void disable() {
        if (loadedCorePlugin == null) return;

        PluginManager pluginManager = Bukkit.getPluginManager();

        // This check means repeated calls, such as one from a failed inject followed by onDisable,
        // do not disable the core twice.
        if (pluginManager.isPluginEnabled(loadedCorePlugin)) {
            api.info("Disabling injected Vizzory-Core plugin safely...");
            try {
                pluginManager.disablePlugin(loadedCorePlugin);
                api.info("Vizzory-Core disabled successfully.");
            } catch (Throwable t) {
                api.error("An error occurred while disabling Vizzory-Core: " + t.getMessage());
                t.printStackTrace();
            }
        }
    }
}
