// Stand-in for the Paper API.
package org.bukkit.event.player;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
public class PlayerMoveEvent extends PlayerEvent implements Cancellable {
    final Location from, to;
    boolean c;
    public PlayerMoveEvent(Player p, Location from, Location to) { super(p); this.from = from; this.to = to; }
    public Location getFrom() { return from; }
    public Location getTo() { return to; }
    public boolean isCancelled() { return c; }
    public void setCancelled(boolean c) { this.c = c; }
}
