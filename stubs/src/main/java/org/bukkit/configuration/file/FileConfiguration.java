// Stand-in for the Paper API.
package org.bukkit.configuration.file;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.*;
public class FileConfiguration extends ConfigurationSection {
    public void save(File f) throws IOException {
        f.getAbsoluteFile().getParentFile().mkdirs();
        DumperOptions o = new DumperOptions();
        o.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        try (Writer w = new FileWriter(f, StandardCharsets.UTF_8)) { new Yaml(o).dump(raw(this), w); }
    }
    static Object raw(Object v) {
        if (!(v instanceof ConfigurationSection s)) return v;
        Map<String, Object> m = new LinkedHashMap<>();
        for (String k : s.getKeys(false)) m.put(k, raw(s.get(k)));
        return m;
    }
}
