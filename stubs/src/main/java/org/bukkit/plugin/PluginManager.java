// Stand-in for the Bukkit API: loads plugin jars, each in its own class loader, and tracks which are enabled.
package org.bukkit.plugin;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;

import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {

    private final List<Plugin> plugins = new CopyOnWriteArrayList<>();
    private final List<PluginClassLoader> loaders = new CopyOnWriteArrayList<>();
    private final Set<Plugin> enabled = ConcurrentHashMap.newKeySet();

    public Plugin loadPlugin(File file) throws InvalidPluginException, InvalidDescriptionException {
        PluginDescriptionFile description;
        try (JarFile jar = new JarFile(file)) {
            JarEntry entry = jar.getJarEntry("plugin.yml");
            if (entry == null) throw new InvalidDescriptionException("Jar does not contain plugin.yml");
            description = new PluginDescriptionFile(jar.getInputStream(entry));
        } catch (IOException e) {
            throw new InvalidDescriptionException(e.toString());
        }
        try {
            PluginClassLoader loader = new PluginClassLoader(file.toURI().toURL());
            JavaPlugin plugin = loader.loadClass(description.getMain()).asSubclass(JavaPlugin.class).newInstance();
            plugin.init(description, file);
            loaders.add(loader);
            plugins.add(plugin);
            return plugin;
        } catch (Exception | LinkageError e) {
            throw new InvalidPluginException(e);
        }
    }

    public void enablePlugin(Plugin plugin) {
        if (enabled.contains(plugin)) return;
        try {
            plugin.onEnable();
            enabled.add(plugin);
        } catch (Throwable t) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while enabling", t);
        }
    }

    public boolean isPluginEnabled(Plugin plugin) { return enabled.contains(plugin); }

    public void disablePlugin(Plugin plugin) {
        // Real Bukkit also cancels the plugin's scheduled tasks on disable, but this stub leaves
        // them running.
        if (enabled.remove(plugin)) plugin.onDisable();
    }

    public Plugin[] getPlugins() { return plugins.toArray(new Plugin[0]); }

    /** Looks up what the plugin's jar lacks in the other plugins' loaders, as a real server does. */
    private class PluginClassLoader extends URLClassLoader {

        PluginClassLoader(URL jar) {
            super(new URL[] {jar}, PluginManager.class.getClassLoader());
        }

        @Override
        protected Class<?> findClass(String name) throws ClassNotFoundException {
            try {
                return findOwnClass(name);
            } catch (ClassNotFoundException e) {
                for (PluginClassLoader other : loaders) {
                    if (other == this) continue;
                    try {
                        return other.findOwnClass(name);
                    } catch (ClassNotFoundException ignored) {
                    }
                }
                throw e;
            }
        }

        private Class<?> findOwnClass(String name) throws ClassNotFoundException {
            synchronized (getClassLoadingLock(name)) {
                Class<?> found = findLoadedClass(name);
                return found != null ? found : super.findClass(name);
            }
        }
    }
}
