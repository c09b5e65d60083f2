// Stand-in for the Paper API.
package org.bukkit.event.world;
import org.bukkit.World;
import org.bukkit.event.Event;
/**
 * Not cancellable, unlike Bukkit's.
 */
public class WorldUnloadEvent extends Event {
    final World w;
    public WorldUnloadEvent(World w) { this.w = w; }
    public World getWorld() { return w; }
}
