/*
 * Asks the update API for the newest Bukkit loader and, when its version string differs from the
 * running one, downloads it into the plugins/update folder so the server can swap it in at the
 * next start. The check ends early in any of three cases: the API gives no answer, the version
 * matches, or a file already staged there matches the advertised SHA-256. A background check logs
 * nothing on these early exits or on errors. It speaks only when it starts a download and when the
 * download succeeds.
 */
package com.nordanor.vizzory.bukkit.updater;

import com.google.gson.JsonObject;
import com.nordanor.vizzory.api.LoaderAPI;
import com.nordanor.vizzory.bukkit.utils.Constants;
import com.nordanor.vizzory.download.FileDownloader;
import com.nordanor.vizzory.utils.HashUtils;

import java.io.File;

public class LoaderUpdater {

    private final LoaderAPI api;
    private final FileDownloader downloader;
    private final String currentVersion;
    private final File updateFile;

    public LoaderUpdater(LoaderAPI api, FileDownloader downloader, String currentVersion, File pluginsFolder, File loaderFile) {
        this.api = api;
        this.downloader = downloader;
        this.currentVersion = currentVersion;
        // The staged file keeps the running loader jar's own file name because the server replaces
        // a plugin jar only with an update of the same name. For example, vizzory-loader-1.0.0.jar
        // stages as plugins/update/vizzory-loader-1.0.0.jar even when the download is 1.0.1.
        this.updateFile = new File(new File(pluginsFolder, "update"), loaderFile.getName());
    }

    public void checkAndDownload(boolean isBackground) {
        if (!isBackground) api.info("Checking for VizzoryLoader updates...");

        try {
            JsonObject response = CoreUpdater.fetchLatest(Constants.API_URL + "/api/versions/loader/latest/bukkit");
            if (response == null) {
                if (!isBackground) api.warn("API unreachable or no loader found. Keeping the current loader.");
                return;
            }

            String version = response.get("version").getAsString();
            String downloadUrl = response.get("downloadUrl").getAsString();
            String expectedHash = response.get("hash").getAsString();

            // Versions are only compared for equality, not ordered, so any latest version other
            // than the running one is downloaded.
            if (version.equals(currentVersion)) {
                if (!isBackground) api.info("VizzoryLoader is up to date! (v" + version + ")");
                return;
            }

            // A missing or unreadable staged file gives a null checksum and therefore false, so
            // the code goes on to download.
            if (HashUtils.verifyChecksum(updateFile, expectedHash)) return; // staged by an earlier check

            if (isBackground) {
                api.info("New VizzoryLoader version found (v" + version + ")! Downloading in background...");
            } else {
                api.info("Downloading VizzoryLoader v" + version + "...");
            }

            updateFile.getParentFile().mkdirs();
            // A false return, such as on a hash mismatch, is not logged here.
            if (downloader.downloadWithChecksum(downloadUrl, updateFile, expectedHash)) {
                api.info("VizzoryLoader update downloaded successfully! It will be applied on the next restart.");
            }

        } catch (Exception e) {
            // Every failure ends here, including a JSON answer that lacks a field: Gson's get
            // returns null, so getAsString throws NullPointerException. A background check drops
            // the error without a log.
            if (!isBackground) api.error("Loader update check error: " + e.getMessage());
        }
    }
}
