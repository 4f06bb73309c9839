/*
 * Fetches a fixed list of Maven Central artifacts at startup through libby's BukkitLibraryManager
 * so they are available at runtime. loadDependencies creates the manager and then calls loadLib
 * once per artifact, in the listed order. Every loadLib call uses that one manager field, so
 * loadLib must not run before loadDependencies has set it.
 */
package com.nordanor.vizzory.bukkit.dependencies;

import com.nordanor.vizzory.api.LoaderAPI;
import com.nordanor.vizzory.libs.libby.BukkitLibraryManager;
import com.nordanor.vizzory.libs.libby.Library;

import org.bukkit.plugin.java.JavaPlugin;

public class DependencyManager {

    private final JavaPlugin plugin;
    private final LoaderAPI api;
    private BukkitLibraryManager libraryManager;
    /**
     * Every AWS SDK module below uses this value, so all of them resolve to one matching release.
     */
    private static final String AWS_VERSION = "2.20.0";

    public DependencyManager(JavaPlugin plugin, LoaderAPI api) {
        this.plugin = plugin;
        this.api = api;
    }

    public void loadDependencies() {
        api.info("Checking external dependencies (Maven)...");

        try {
            // The relative path steps up from the loader's data folder into the shared Vizzory
            // folder, so downloaded jars land in Vizzory/libs.
            libraryManager = new BukkitLibraryManager(plugin, "../Vizzory/libs");
            libraryManager.addMavenCentral();

            loadLib("org{}json", "json", "20231013");

            loadLib("org{}reactivestreams", "reactive-streams", "1.0.4");
            loadLib("com{}squareup{}okio", "okio", "1.17.5");
            loadLib("com{}squareup{}okhttp3", "okhttp", "3.12.13");

            String awsGroup = "software{}amazon{}awssdk";

            loadLib(awsGroup, "utils", AWS_VERSION);
            loadLib(awsGroup, "http-client-spi", AWS_VERSION);
            loadLib(awsGroup, "endpoints-spi", AWS_VERSION);
            loadLib(awsGroup, "protocol-core", AWS_VERSION);
            loadLib(awsGroup, "aws-xml-protocol", AWS_VERSION);
            loadLib(awsGroup, "aws-query-protocol", AWS_VERSION);
            loadLib(awsGroup, "json-utils", AWS_VERSION);
            loadLib(awsGroup, "third-party-jackson-core", AWS_VERSION);
            loadLib(awsGroup, "metrics-spi", AWS_VERSION);
            loadLib(awsGroup, "annotations", AWS_VERSION);

            loadLib(awsGroup, "sdk-core", AWS_VERSION);
            loadLib(awsGroup, "profiles", AWS_VERSION);
            loadLib(awsGroup, "auth", AWS_VERSION);
            loadLib(awsGroup, "regions", AWS_VERSION);
            loadLib(awsGroup, "aws-core", AWS_VERSION);

            loadLib("io{}socket", "engine.io-client", "2.1.0");
            loadLib("io{}socket", "socket.io-client", "2.1.0");

            loadLib(awsGroup, "s3", AWS_VERSION);
            loadLib(awsGroup, "url-connection-client", AWS_VERSION);

            api.info("All external dependencies loaded successfully.");

        } catch (Exception e) {
            // Only a failure while building the manager or adding the repository reaches this
            // point. Errors for single libraries are caught inside loadLib, so one bad artifact
            // does not stop the rest.
            api.error("CRITICAL: Failed to initialize the Dependency Manager!");
            e.printStackTrace();
        }
    }

    /**
     * Builds one coordinate and loads it. Any failure is logged and swallowed, so the caller moves
     * on to the next artifact and gets no signal that the library is absent.
     */
    private void loadLib(String groupId, String artifactId, String version) {
        try {
            Library lib = Library.builder()
                    .groupId(groupId)
                    .artifactId(artifactId)
                    .version(version)
                    .build();

            libraryManager.loadLibrary(lib);
        } catch (Exception e) {
            api.error("Failed to load dependency: " + artifactId + " v" + version);
            api.error("Reason: " + e.getMessage());
        }
    }
}
