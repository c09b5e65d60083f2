// Stand-in for the Paper API.
package org.bukkit.command;
import java.util.*;
import org.bukkit.configuration.ConfigurationSection;
public abstract class Command {
    final String name, usage, perm;
    final List<String> aliases = new ArrayList<>();
    /**
     * Built from a plugin.yml section; Bukkit's constructors take name, description, usage and
     * aliases directly.
     */
    protected Command(String n, ConfigurationSection s) {
        name = n;
        usage = s.getString("usage", "/<command>");
        perm = s.getString("permission");
        Object a = s.get("aliases");
        for (Object o : a instanceof List<?> l ? l : a == null ? List.of() : List.of(a)) aliases.add(o.toString().toLowerCase());
    }
    public String getName() { return name; }
    public String getUsage() { return usage; }
    public String getPermission() { return perm; }
    public List<String> getAliases() { return aliases; }
}
