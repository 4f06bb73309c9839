/*
 * Runs end-to-end scenarios against the built loader jar. Each test prepares a fresh server folder
 * with that jar in plugins, starts the stub server as a separate JVM aimed at a local UpdateApi,
 * sends "stop", and asserts on the captured console log and the resulting files. The API folder
 * and the libs folder are shared across tests. The API folder is emptied before every test, while
 * libs is kept and symlinked into each server, so downloaded libraries persist. Helpers build
 * small plugin jars whose plugin.yml names a chosen main class and which all carry TestCore.
 */
package com.nordanor.vizzory.bukkit;

import com.nordanor.vizzory.download.FileDownloader;
import com.nordanor.vizzory.libs.libby.BukkitLibraryManager;
import com.nordanor.vizzory.libs.libby.Library;

import java.io.*;
import java.net.URI;
import java.nio.file.*;
import java.util.Collections;
import java.util.Comparator;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.UpdateApi;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

class BukkitLoaderTest {

    /**
     * The jar must already be built into target, since prepareServer copies it for every test.
     */
    static final File LOADER = new File("target/vizzory-loader-1.0.0.jar");
    @TempDir static Path shared;
    static Path api;
    static String apiUrl;
    @TempDir Path server;

    /** The injected core, loading a library class through the server's plugin class loaders. */
    public static class TestCore extends JavaPlugin {
        @Override
        public void onEnable() {
            try {
                // Loading org.json.JSONObject through this plugin's loader succeeds only if the
                // stub PluginManager finds it in another plugin's loader, where the library
                // manager added it. Class.toString prefixes "class ", which gives the asserted
                // "loaded class org.json.JSONObject".
                getLogger().info("Test core v" + getDescription().getVersion() + " loaded " + getClass().getClassLoader().loadClass("org.json.JSONObject"));
            } catch (ClassNotFoundException e) {
                // Throwing makes enabling fail, and the stub PluginManager then logs a severe
                // error and does not mark the plugin enabled.
                throw new IllegalStateException(e);
            }
        }
    }

    @BeforeAll
    static void startApi() throws IOException {
        api = shared.resolve("api");
        // Port 0 lets UpdateApi pick a free port, which is then built into the URL passed to every
        // server JVM.
        apiUrl = "http://127.0.0.1:" + UpdateApi.start(api.toFile(), 0);
        Files.createDirectories(shared.resolve("libs"));
    }

    @BeforeEach
    void prepareServer() throws IOException {
        // Reverse path order deletes children before parents. The api folder itself is removed too
        // and is recreated only by helpers that call createDirectories, so an absent folder makes
        // the API answer 404.
        if (Files.exists(api)) Files.walk(api).sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        Files.createDirectories(server.resolve("plugins/Vizzory"));
        Files.copy(LOADER.toPath(), server.resolve("plugins/" + LOADER.getName()));
        // A symlink rather than a copy, so jars downloaded in one test are already on disk in the
        // next.
        Files.createSymbolicLink(server.resolve("plugins/Vizzory/libs"), shared.resolve("libs"));
    }

    @Test
    void pendingCoreUpdateIsAppliedInjectedWithLibrariesAndDisabledOnStop() throws Exception {
        core(server.resolve("plugins/Vizzory/internal/core-update.jar"), "1.0.0");

        // The API folder is empty here, so the loader falls back to the local core that the
        // pending update has just put in place.
        String log = run();
        assertLogs(log, "Starting VizzoryLoader v1.0.0 for Bukkit/Spigot/Paper...", "Applying pending update for Vizzory-Core...",
                "All external dependencies loaded successfully.", "API unreachable or no core found. Loading local core.",
                "Test core v1.0.0 loaded class org.json.JSONObject", "Vizzory-Core successfully injected and fully operational!");
        assertTrue(Files.isRegularFile(server.resolve("plugins/Vizzory/libs/org/json/json/20231013/json-20231013.jar")));
        assertFalse(Files.exists(server.resolve("plugins/Vizzory/internal/core-update.jar")));
        // The loader's shutdown message must come before the core's disabled message.
        assertTrue(log.indexOf("Shutting down VizzoryLoader...") < log.indexOf("Vizzory-Core disabled successfully."), log);
    }

    @Test
    void coreThatIsNotAPluginIsReportedAndTheServerStarts() throws Exception {
        // plugin.yml names a class that does not exist, so loading fails, yet the server must
        // still reach "Done".
        plugin(server.resolve("plugins/Vizzory/internal/core.jar"), "Vizzory-Core", "1.0.0", "no.such.Main");

        assertLogs(run(), "Failed to load Vizzory-Core: The file is not a valid Bukkit plugin.", "Done");
    }

    @Test
    void coreIsDownloadedThenUpToDateAndABackgroundUpdateIsStagedOnceForTheNextStart() throws Exception {
        // The folder name 1.20.4 matches the version reported by the Bukkit stub.
        core(api.resolve("core/1.20.4/core-1.0.0.jar"), "1.0.0");
        assertLogs(run(), "Downloading Vizzory-Core v1.0.0...", "Vizzory-Core update downloaded successfully!", "Test core v1.0.0 loaded");

        // One server keeps running: after it reports up to date, a 1.1.0 core is published for a
        // later background check to stage.
        Process process = start();
        await("Vizzory-Core is up to date! (v1.0.0)");
        core(api.resolve("core/1.20.4/core-1.1.0.jar"), "1.1.0");
        await("NEW VERSION OF VIZZORY DOWNLOADED!");
        Thread.sleep(5000); // two more checks with the short tick
        String log = stop(process);
        // No library download this time, because the shared libs folder still holds what the first
        // run fetched.
        assertFalse(log.contains("Downloading library"), log);
        // Equal first and last positions mean the message appeared exactly once, so the later
        // checks did not stage the core again.
        assertEquals(log.indexOf("NEW VERSION"), log.lastIndexOf("NEW VERSION"), log);

        assertLogs(run(), "Applying pending update for Vizzory-Core...", "Test core v1.1.0 loaded");
    }

    @Test
    void newerLoaderIsStagedInTheUpdateFolderAndAppliedByTheServer() throws Exception {
        // A copy of the loader jar whose plugin.yml is then rewritten to version 1.0.1, with
        // BukkitLoader as main.
        Path newer = Files.createDirectories(api.resolve("loader")).resolve("vizzory-loader-1.0.1.jar");
        Files.copy(LOADER.toPath(), newer);
        plugin(newer, "VizzoryLoader", "1.0.1", BukkitLoader.class.getName());

        // The first run stages it in plugins/update under the running jar's name. The second run's
        // host moves it over the loader before loading, so the loader reports 1.0.1.
        assertLogs(run(), "VizzoryLoader update downloaded successfully!");

        assertLogs(run(), "Starting VizzoryLoader v1.0.1", "VizzoryLoader is up to date! (v1.0.1)");
    }

    @Test
    void downloadNotMatchingItsHashIsDeleted() throws Exception {
        Path source = Files.write(server.resolve("source.jar"), "core".getBytes(UTF_8));
        File destination = Files.write(server.resolve("core.jar"), "old".getBytes(UTF_8)).toFile();

        // 00ff cannot equal a 64-digit SHA-256, so the download must fail, remove its .tmp file
        // and leave "old" in place.
        assertFalse(new FileDownloader(loader()).downloadWithChecksum(source.toUri().toString(), destination, "00ff"));
        assertFalse(new File(destination + ".tmp").exists());
        assertEquals("old", new String(Files.readAllBytes(destination.toPath()), UTF_8));
    }

    @Test
    void libraryNoRepositoryHoldsFailsNamingIt() throws Exception {
        // The ".." walks out of the loader's data folder, and the manager normalizes it away.
        BukkitLibraryManager manager = new BukkitLibraryManager(loader(), "../Vizzory/libs");
        manager.addMavenCentral();
        Library missing = Library.builder().groupId("com{}nordanor{}missing").artifactId("none").version("0.0.1").build();

        // Whether Maven Central answers not found or cannot be reached, download ends in the same
        // RuntimeException.
        Exception e = assertThrows(RuntimeException.class, () -> manager.loadLibrary(missing));
        assertLogs(e.getMessage(), "com.nordanor.missing:none:0.0.1");
    }

    private BukkitLoader loader() throws Exception {
        // Loads the jar through the stub PluginManager in this JVM without enabling it. The cast
        // holds only because the jar's main class is BukkitLoader.
        return (BukkitLoader) Bukkit.getPluginManager().loadPlugin(LOADER);
    }

    private Process start() throws IOException {
        // The jar or folder that supplied the Bukkit stub class is launched with -jar as the
        // server.
        String host = Bukkit.class.getProtectionDomain().getCodeSource().getLocation().getPath();
        return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dvizzory.api.url=" + apiUrl,
                "-Dstandin.tick.micros=100", "-jar", host)
                .directory(server.toFile()).redirectErrorStream(true).redirectOutput(server.resolve("out.log").toFile()).start();
    }

    private String stop(Process process) throws Exception {
        process.getOutputStream().write("stop\n".getBytes(UTF_8));
        // Closing stdin after "stop" ends the host's console loop even if the line were missed.
        process.getOutputStream().close();
        // Exit code 0 means the host reached System.exit(0) after disabling plugins. The log
        // serves as the failure message.
        assertEquals(0, process.waitFor(), log());
        return log();
    }

    private String run() throws Exception {
        return stop(start());
    }

    private String log() throws IOException {
        return new String(Files.readAllBytes(server.resolve("out.log")), UTF_8);
    }

    private void await(String text) throws Exception {
        // Polls every 100 ms up to 600 times, about 60 s, then asserts, so a timeout fails and
        // shows the log.
        for (int i = 0; i < 600 && !log().contains(text); i++) Thread.sleep(100);
        assertLogs(log(), text);
    }

    private static void assertLogs(String log, String... lines) {
        // Only checks that each text is present somewhere, not the order or whether it appears
        // more than once.
        for (String line : lines) assertTrue(log.contains(line), line + " is missing from:\n" + log);
    }

    private static void core(Path file, String version) throws IOException {
        plugin(file, "Vizzory-Core", version, TestCore.class.getName());
    }

    private static void plugin(Path file, String name, String version, String main) throws IOException {
        Files.createDirectories(file.getParent());
        // With create=true, a missing jar is made new and an existing one is edited in place.
        try (FileSystem jar = FileSystems.newFileSystem(URI.create("jar:" + file.toUri()), Collections.singletonMap("create", "true"))) {
            Files.write(jar.getPath("plugin.yml"), ("name: " + name + "\nversion: " + version + "\nmain: " + main).getBytes(UTF_8));
            Path testCore = jar.getPath(TestCore.class.getName().replace('.', '/') + ".class");
            Files.createDirectories(testCore.getParent());
            // Every generated jar carries TestCore.class from the test class path, so TestCore can
            // be the main class of a jar on its own. REPLACE_EXISTING covers a jar that already
            // contains it.
            Files.copy(TestCore.class.getResourceAsStream("/" + testCore), testCore, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
