// Stand-in for the Bukkit API: reads the top-level name, version and main of a plugin.yml.
package org.bukkit.plugin;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class PluginDescriptionFile {

    private final Properties yaml = new Properties();

    public PluginDescriptionFile(InputStream stream) throws IOException, InvalidDescriptionException {
        yaml.load(stream); // "key: value" lines read as properties
        // A missing version passes here, whereas real Bukkit also rejects a plugin.yml without
        // one.
        if (getName() == null || getMain() == null) throw new InvalidDescriptionException("name or main is not defined");
    }

    public String getName() { return yaml.getProperty("name"); }
    public String getVersion() { return yaml.getProperty("version"); }
    public String getMain() { return yaml.getProperty("main"); }
}
