// Stand-in for the Paper API.
package org.bukkit.plugin;
import org.bukkit.event.*;
public interface PluginManager {
    void registerEvents(Listener l, Plugin p);
    void callEvent(Event e);
    Plugin getPlugin(String name);
}
