// Stand-in for the Paper API.
package org.bukkit.event.player;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
public abstract class PlayerEvent extends Event {
    final Player p;
    public PlayerEvent(Player p) { this.p = p; }
    public Player getPlayer() { return p; }
}
