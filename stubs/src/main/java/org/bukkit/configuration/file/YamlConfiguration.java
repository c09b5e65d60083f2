// Stand-in for the Paper API.
package org.bukkit.configuration.file;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.Yaml;
public class YamlConfiguration extends FileConfiguration {
    public static YamlConfiguration loadConfiguration(File f) {
        if (!f.exists()) return new YamlConfiguration();
        try (Reader r = new FileReader(f, StandardCharsets.UTF_8)) {
            return loadConfiguration(r);
        } catch (IOException e) {
            // Failures are printed to standard output here, whereas Bukkit logs them at SEVERE
            // through its server logger; both then return an empty configuration.
            System.out.println("Cannot load " + f + ": " + e);
            return new YamlConfiguration();
        }
    }
    public static YamlConfiguration loadConfiguration(Reader r) {
        YamlConfiguration c = new YamlConfiguration();
        try {
            fill(c, new Yaml().load(r));
        } catch (RuntimeException e) {
            System.out.println("Cannot load configuration: " + e);
        }
        return c;
    }
    static void fill(ConfigurationSection s, Object o) {
        if (o instanceof Map<?, ?> m) for (Map.Entry<?, ?> e : m.entrySet()) {
            Object v = e.getValue();
            if (v instanceof Map) {
                ConfigurationSection c = new ConfigurationSection();
                fill(c, v);
                v = c;
            }
            s.set(e.getKey() + "", v);
        }
    }
}
