/*
 * Asks the Vizzory API which core build is current for this Minecraft version and downloads it
 * when its hash differs from the local one. fetchLatest returns the parsed JSON, checkAndDownload
 * compares hashes, and FileDownloader fetches the jar and verifies it against the expected hash.
 * The method returns the new hash only after a successful download and null in every other case,
 * so callers can leave their stored hash unchanged on null.
 */
package com.nordanor.vizzory.bukkit.updater;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nordanor.vizzory.api.LoaderAPI;
import com.nordanor.vizzory.bukkit.utils.Constants;
import com.nordanor.vizzory.download.FileDownloader;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class CoreUpdater {

    private final LoaderAPI api;
    private final FileDownloader downloader;
    /**
     * Built once from the version passed in, so every check calls the same endpoint.
     */
    private final String apiUrl;

    public CoreUpdater(LoaderAPI api, FileDownloader downloader, String mcVersion) {
        this.api = api;
        this.downloader = downloader;
        // e.g: /api/versions/core/latest/bukkit/1.20.4
        this.apiUrl = Constants.API_URL + "/api/versions/core/latest/bukkit/" + mcVersion;
    }

    /**
     * When isBackground is true, warnings and errors are suppressed, so the timer stays quiet
     * while the API is down.
     */
    public String checkAndDownload(File destinationFile, String currentHash, boolean isBackground) {
        if (!isBackground) api.info("Checking for Vizzory-Core updates for Bukkit...");

        try {
            JsonObject response = fetchLatest(apiUrl);
            if (response == null) {
                if (!isBackground) api.warn("API unreachable or no core found. Loading local core.");
                return null;
            }

            // If a field is missing from the response, get returns null and the chained call
            // throws. The catch below turns that into a null result.
            String version = response.get("version").getAsString();
            String downloadUrl = response.get("downloadUrl").getAsString();
            // The comparison below ignores case. A null currentHash never matches, so a server
            // with no core.jar always downloads.
            String expectedHash = response.get("hash").getAsString();

            // If the remote hash matches our active hash, we are up to date!
            if (expectedHash.equalsIgnoreCase(currentHash)) {
                if (!isBackground) api.info("Vizzory-Core is up to date! (v" + version + ")");
                return null; // Return null = up to date
            }

            if (isBackground) {
                api.info("New Vizzory-Core version found (v" + version + ")! Downloading in background...");
            } else {
                api.info("Downloading Vizzory-Core v" + version + "...");
            }

            // If the downloader returns false, the method falls through and returns null.
            boolean success = downloader.downloadWithChecksum(downloadUrl, destinationFile, expectedHash);

            if (success) {
                api.info("Vizzory-Core update downloaded successfully!");
                return expectedHash; // Return the new hash for future background checks
            }

        } catch (Exception e) {
            if (!isBackground) api.error("Update check error: " + e.getMessage());
        }

        return null;
    }

    /** The API's JSON answer (version, downloadUrl, hash), or null when it doesn't answer 200. */
    static JsonObject fetchLatest(String apiUrl) throws IOException {
        URL url = new URL(apiUrl);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(5000);

        // Any status other than 200 returns null without reading the body. Connection and read
        // failures throw IOException to the caller instead.
        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return null;

        InputStreamReader reader = new InputStreamReader(conn.getInputStream());
        JsonObject response = JsonParser.parseReader(reader).getAsJsonObject();
        reader.close();
        return response;
    }
}
