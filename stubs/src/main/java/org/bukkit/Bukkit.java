// Stand-in for the Paper API.
package org.bukkit;
import static paperstandin.StandInServer.S;
import java.io.File;
import java.util.*;
import org.bukkit.entity.*;
import org.bukkit.event.world.WorldUnloadEvent;
import org.bukkit.inventory.*;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;
public final class Bukkit {
    public static Server getServer() { return S; }
    public static BukkitScheduler getScheduler() { return S; }
    public static PluginManager getPluginManager() { return S; }
    public static Collection<? extends Player> getOnlinePlayers() {
        List<Player> r = new ArrayList<>();
        for (Entity e : S.entities) if (e instanceof Player p) r.add(p);
        return r;
    }
    public static Player getPlayer(UUID id) {
        for (Player p : getOnlinePlayers()) if (p.getUniqueId().equals(id)) return p;
        return null;
    }
    public static Player getPlayerExact(String n) {
        for (Player p : getOnlinePlayers()) if (p.getName().equalsIgnoreCase(n)) return p;
        return null;
    }
    public static List<World> getWorlds() { return new ArrayList<>(S.worlds); }
    public static File getWorldContainer() { return S.folder; }
    /**
     * The save flag is ignored, and a cancelled WorldUnloadEvent does not stop the unload here,
     * unlike Paper, where cancelling keeps the world loaded.
     */
    public static boolean unloadWorld(World w, boolean save) {
        if (w == S.worlds.get(0) || !S.worlds.contains(w) || !w.getPlayers().isEmpty()) return false;
        S.callEvent(new WorldUnloadEvent(w));
        S.worlds.remove(w);
        S.blocks.remove(w);
        S.entities.removeIf(e -> e.getWorld() == w);
        return true;
    }
    public static Inventory createInventory(InventoryHolder h, int size, String title) { return new Inventory(h, size, title); }
}
