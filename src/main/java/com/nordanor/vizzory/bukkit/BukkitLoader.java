/*
 * Starts the Vizzory core from a jar kept under plugins/Vizzory/internal rather than from the
 * plugins folder. onEnable runs its steps in a fixed order: it swaps in any core-update.jar left
 * by the last run, loads Maven libraries, checks the loader and the core for updates, and then
 * loads the core jar through CoreInjector. A 15-minute async timer keeps checking after that,
 * saving core downloads to core-update.jar so the running jar stays untouched until the next
 * start. currentCoreHash is the state these steps share.
 */
package com.nordanor.vizzory.bukkit;

import com.nordanor.vizzory.api.LoaderAPI;
import com.nordanor.vizzory.bukkit.dependencies.DependencyManager;
import com.nordanor.vizzory.bukkit.injector.CoreInjector;
import com.nordanor.vizzory.bukkit.updater.CoreUpdater;
import com.nordanor.vizzory.bukkit.updater.LoaderUpdater;
import com.nordanor.vizzory.download.FileDownloader;
import com.nordanor.vizzory.utils.HashUtils;

import java.io.File;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public class BukkitLoader extends JavaPlugin implements LoaderAPI {

    private CoreInjector coreInjector;
    /**
     * Checksum of the core build that is on disk or already fetched. It stays null when no
     * core.jar exists, so the updater's comparison never matches and the updater downloads.
     */
    private String currentCoreHash = null;

    @Override
    public void onEnable() {
        info("Starting VizzoryLoader v" + getDescription().getVersion() + " for " + getPlatformName() + "...");

        // The parent of the loader's data folder is the server plugins folder, so Vizzory sits
        // beside the loader's own folder.
        File pluginsFolder = getDataFolder().getParentFile();
        File vizzoryFolder = new File(pluginsFolder, "Vizzory");
        if (!vizzoryFolder.exists()) vizzoryFolder.mkdirs();

        File internalFolder = new File(vizzoryFolder, "internal");
        if (!internalFolder.exists()) internalFolder.mkdirs();

        File corePluginFile = new File(internalFolder, "core.jar");
        File updateFile = new File(internalFolder, "core-update.jar");

        // PHASE 1: Apply a pending update downloaded during the previous run
        if (updateFile.exists()) {
            info("Applying pending update for Vizzory-Core...");
            if (corePluginFile.exists()) {
                // The old jar is deleted first because File.renameTo can fail on some platforms
                // when the target already exists.
                corePluginFile.delete();
            }
            updateFile.renameTo(corePluginFile);
        }

        // Generate initial hash!
        if (corePluginFile.exists()) {
            // The hash is taken after the swap, so it describes the jar that is about to be
            // injected.
            currentCoreHash = HashUtils.getFileChecksum(corePluginFile);
        }

        // Initialize Dependencies
        DependencyManager dependencyManager = new DependencyManager(this, this);
        // A failure here is only logged, and startup carries on.
        dependencyManager.loadDependencies();

        // PHASE 2: Initialize Updaters
        String mcVersion = Bukkit.getBukkitVersion().split("-")[0]; // Extract e.g., "1.8.8" from "1.8.8-R0.1-SNAPSHOT"
        FileDownloader downloader = new FileDownloader(this);

        LoaderUpdater loaderUpdater = new LoaderUpdater(this, downloader, getDescription().getVersion(), pluginsFolder, getFile());
        CoreUpdater coreUpdater = new CoreUpdater(this, downloader, mcVersion);

        // Initial Loader check
        loaderUpdater.checkAndDownload(false);

        // Initial Core check (Get the actual hash downloaded to prevent loop)
        String newHash = coreUpdater.checkAndDownload(corePluginFile, currentCoreHash, false);
        // The startup check writes straight into core.jar because nothing is loaded yet. A
        // non-null result means the fresh jar is what gets injected below, and its hash becomes
        // the baseline for the timer.
        if (newHash != null) {
            currentCoreHash = newHash;
        }

        // PHASE 3: Injection
        info("Preparing to inject Vizzory-Core...");
        coreInjector = new CoreInjector(this);
        // If core.jar is still missing, inject only logs a warning, and the timer keeps trying to
        // fetch a core into core-update.jar.
        coreInjector.inject(corePluginFile);

        // PHASE 4: Schedule Background Checks (Every 15 minutes)
        Bukkit.getScheduler().runTaskTimerAsynchronously(this, () -> {
            // This runs off the main thread. The delay and the period are both 18000 ticks, which
            // is 900 seconds at 20 ticks per second.
            loaderUpdater.checkAndDownload(true);

            // Pass the currentCoreHash to prevent infinite download loops!
            String updatedHash = coreUpdater.checkAndDownload(updateFile, currentCoreHash, true);

            // Adopting the downloaded hash stops the next tick from downloading the same build
            // again, even though the running jar is still the old one.
            if (updatedHash != null) {
                currentCoreHash = updatedHash;
                info("=========================================");
                info("NEW VERSION OF VIZZORY DOWNLOADED!");
                info("It will be applied automatically on the next restart.");
                info("=========================================");
            }
        }, 18000L, 18000L);
    }

    @Override
    public void onDisable() {
        info("Shutting down VizzoryLoader...");
        if (coreInjector != null) {
            // Stops the injected core before the loader goes away. disable does nothing when the
            // core was never loaded or is not enabled.
            coreInjector.disable();
        }

        try { Thread.sleep(100); } catch (InterruptedException ignored) {}
    }

    @Override public void info(String message) { getLogger().info(message); }
    @Override public void warn(String message) { getLogger().warning(message); }
    @Override public void error(String message) { getLogger().severe(message); }
    @Override public String getPlatformName() { return "Bukkit/Spigot/Paper"; }
}
