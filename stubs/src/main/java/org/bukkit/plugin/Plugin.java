// Stand-in for the Paper API.
package org.bukkit.plugin;
import java.io.File;
import java.util.logging.Logger;
import org.bukkit.configuration.file.FileConfiguration;
public interface Plugin {
    String getName();
    File getDataFolder();
    Logger getLogger();
    FileConfiguration getConfig();
}
