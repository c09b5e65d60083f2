// Stand-in for the Paper API.
package org.bukkit.plugin.java;
import static paperstandin.StandInServer.S;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.logging.*;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.*;
import org.bukkit.plugin.Plugin;
public class JavaPlugin implements Plugin {
    /**
     * Name, data folder and commands come from whichever plugin.yml the server read last, so
     * constructing a plug-in anywhere but inside enablePlugin picks up another plug-in's
     * description; Bukkit throws when a JavaPlugin is constructed outside its plugin class loader.
     */
    final String name = S.desc.getString("name");
    final File data = new File(S.folder, "plugins/" + name);
    final ClassLoader loader = S.loader;
    final Logger log = Logger.getAnonymousLogger();
    final List<PluginCommand> cmds = new ArrayList<>();
    FileConfiguration cfg;
    public JavaPlugin() {
        log.setUseParentHandlers(false);
        log.addHandler(new Handler() {
            public void publish(LogRecord r) {
                System.out.println("[" + name + "] " + r.getMessage());
                if (r.getThrown() != null) r.getThrown().printStackTrace(System.out);
            }
            public void flush() {}
            public void close() {}
        });
        ConfigurationSection c = S.desc.getConfigurationSection("commands");
        if (c != null) for (String k : c.getKeys(false)) if (c.getConfigurationSection(k) != null) cmds.add(new PluginCommand(k, c.getConfigurationSection(k)));
    }
    public void onEnable() {}
    public void onDisable() {}
    public String getName() { return name; }
    public File getDataFolder() { return data; }
    public Logger getLogger() { return log; }
    public Server getServer() { return S; }
    public FileConfiguration getConfig() {
        if (cfg == null) reloadConfig();
        return cfg;
    }
    public void reloadConfig() {
        cfg = YamlConfiguration.loadConfiguration(new File(data, "config.yml"));
        InputStream in = getResource("config.yml");
        if (in != null) cfg.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8)));
    }
    public void saveConfig() {
        try {
            getConfig().save(new File(data, "config.yml"));
        } catch (IOException e) {
            log.log(Level.SEVERE, "Could not save config.yml", e);
        }
    }
    public void saveDefaultConfig() { if (!new File(data, "config.yml").exists()) saveResource("config.yml", false); }
    public void saveResource(String p, boolean replace) {
        File f = new File(data, p);
        try (InputStream in = getResource(p)) {
            if (in == null) throw new IllegalArgumentException("The embedded resource '" + p + "' cannot be found");
            if (f.exists() && !replace) log.warning("Could not save " + f.getName() + " to " + f + " because it already exists.");
            else {
                f.getParentFile().mkdirs();
                Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            log.log(Level.SEVERE, "Could not save " + p, e);
        }
    }
    public InputStream getResource(String p) { return loader.getResourceAsStream(p); }
    public PluginCommand getCommand(String n) {
        for (PluginCommand c : cmds) if (c.getName().equalsIgnoreCase(n) || c.getAliases().contains(n.toLowerCase())) return c;
        return null;
    }
}
