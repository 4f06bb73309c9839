// Stand-in for a Bukkit server host, run in a server folder: applies plugins/update, loads and enables
// plugins/*.jar, then disables them in load order on "stop" (or end of input).
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

public class HostServer {

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%1$tT %4$s]: [%3$s] %5$s%6$s%n");
        Logger log = Logger.getLogger("Server");
        log.info("Starting Bukkit " + Bukkit.getBukkitVersion() + " stand-in");

        File pluginsFolder = new File("plugins");
        pluginsFolder.mkdirs();
        File[] jars = pluginsFolder.listFiles((dir, name) -> name.endsWith(".jar"));
        // Sorted by file name only, while a real server also orders loading by plugin.yml
        // dependencies.
        Arrays.sort(jars);
        PluginManager pluginManager = Bukkit.getPluginManager();
        for (File jar : jars) {
            File update = new File(pluginsFolder, "update/" + jar.getName());
            if (update.isFile()) Files.move(update.toPath(), jar.toPath(), StandardCopyOption.REPLACE_EXISTING);
            try {
                pluginManager.loadPlugin(jar).onLoad();
            } catch (Exception e) {
                log.log(Level.SEVERE, "Could not load " + jar, e);
            }
        }
        for (Plugin plugin : pluginManager.getPlugins()) pluginManager.enablePlugin(plugin);
        log.info("Done! Type \"stop\" to stop the server.");

        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = console.readLine()) != null && !line.trim().equals("stop")) log.info("Unknown command");
        // Disables in load order, whereas a real Bukkit server disables plugins in reverse load
        // order.
        for (Plugin plugin : pluginManager.getPlugins()) pluginManager.disablePlugin(plugin);
        System.exit(0);
    }
}
