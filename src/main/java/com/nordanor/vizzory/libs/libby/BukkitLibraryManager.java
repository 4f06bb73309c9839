/*
 * Downloads Maven jars into a folder under the plugin's data folder and appends each one to the
 * plugin's own class loader, so classes in those jars resolve at run time. The constructor wraps
 * the plugin's logger and finds the addURL handle once. Repositories must be added before
 * loadLibrary, because download tries only the listed repositories, in insertion order, and fails
 * when the list is empty.
 */
package com.nordanor.vizzory.libs.libby;

import com.nordanor.vizzory.libs.libby.logging.LogLevel;
import com.nordanor.vizzory.libs.libby.logging.adapters.LogAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;

import sun.misc.Unsafe;

public class BukkitLibraryManager {

    /**
     * Indexed by LogLevel.ordinal(), so the constant at ordinal n logs at LEVELS[n]. An ordinal of
     * 4 or more would throw ArrayIndexOutOfBoundsException.
     */
    private static final Level[] LEVELS = {Level.FINE, Level.INFO, Level.WARNING, Level.SEVERE};

    private final LogAdapter logAdapter;
    private final Path saveDirectory;
    private final ClassLoader classLoader;
    private final MethodHandle addURL;
    /**
     * Each base URL is joined directly to Library.getPath(), which has no leading slash, so every
     * base needs a trailing slash.
     */
    private final List<String> repositories = new ArrayList<>();

    public BukkitLibraryManager(Plugin plugin, String directoryName) throws ReflectiveOperationException {
        Logger logger = plugin.getLogger();
        this.logAdapter = new LogAdapter() {
            @Override
            public void log(LogLevel level, String message) {
                logger.log(LEVELS[level.ordinal()], message);
            }

            @Override
            public void log(LogLevel level, String message, Throwable exception) {
                logger.log(LEVELS[level.ordinal()], message, exception);
            }
        };
        // normalize() collapses "..", so a directory name like "../Vizzory/libs" leaves the data
        // folder and lands in a sibling Vizzory/libs.
        this.saveDirectory = plugin.getDataFolder().toPath().resolve(directoryName).normalize();
        // addURL is invoked on this loader, which works only if it is a URLClassLoader. Any other
        // loader makes invoke throw, and loadLibrary wraps that in a RuntimeException.
        this.classLoader = plugin.getClass().getClassLoader();
        this.addURL = findAddURL();
    }

    public void addMavenCentral() {
        repositories.add(Repositories.MAVEN_CENTRAL);
    }

    public void loadLibrary(Library library) {
        // A Maven layout path relative to the save directory, for example
        // org/json/json/20231013/json-20231013.jar.
        Path file = saveDirectory.resolve(library.getPath());
        // download creates the final name only by moving a fully copied temp file, so an
        // interrupted transfer never leaves a file that this check would accept.
        if (!Files.exists(file)) download(library, file);
        try {
            addURL.invoke(classLoader, file.toUri().toURL());
        } catch (Throwable t) {
            throw new RuntimeException("Unable to add " + library + " to the class path", t);
        }
    }

    private void download(Library library, Path file) {
        for (String repository : repositories) {
            logAdapter.log(LogLevel.INFO, "Downloading library " + library + "...");
            // The temp file is a sibling such as json-20231013.jar.tmp. Copying there first keeps
            // a partial transfer from appearing under the real name.
            Path temp = file.resolveSibling(file.getFileName() + ".tmp");
            try {
                // An HTTP error status, such as not found, surfaces as an IOException from
                // getInputStream, and the loop moves on to the next repository.
                URLConnection connection = new URL(repository + library.getPath()).openConnection();
                connection.setRequestProperty("User-Agent", LibbyProperties.HTTP_USER_AGENT);
                try (InputStream in = connection.getInputStream()) {
                    Files.createDirectories(file.getParent());
                    Files.copy(in, temp, StandardCopyOption.REPLACE_EXISTING);
                }
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
                return;
            } catch (IOException e) {
                // Misses are logged only at debug level. A leftover .tmp is overwritten through
                // REPLACE_EXISTING on the next attempt.
                logAdapter.log(LogLevel.DEBUG, "Library " + library + " not found in " + repository, e);
            }
        }
        // Reached when no repository is listed or every repository failed. The message names the
        // library as group:artifact:version.
        throw new RuntimeException("Failed to download library " + library);
    }

    // addURL is protected and closed to reflection from Java 16 on; the JDK's trusted lookup reaches it on every version
    private static MethodHandle findAddURL() throws ReflectiveOperationException {
        // theUnsafe is read reflectively because Unsafe.getUnsafe refuses callers outside the boot
        // class path.
        Field unsafeField = Unsafe.class.getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        Unsafe unsafe = (Unsafe) unsafeField.get(null);
        Field lookupField = MethodHandles.Lookup.class.getDeclaredField("IMPL_LOOKUP");
        // staticFieldBase and staticFieldOffset read the static IMPL_LOOKUP field directly,
        // without the access check that setAccessible would apply.
        MethodHandles.Lookup lookup = (MethodHandles.Lookup) unsafe.getObject(
                unsafe.staticFieldBase(lookupField), unsafe.staticFieldOffset(lookupField));
        // Because the handle is looked up on URLClassLoader, it accepts any URLClassLoader
        // subclass as receiver and takes one URL.
        return lookup.findVirtual(URLClassLoader.class, "addURL", MethodType.methodType(void.class, URL.class));
    }
}
