// Stand-in for the Paper API.
package org.bukkit.event.player;
import org.bukkit.entity.Player;
public class PlayerQuitEvent extends PlayerEvent {
    public PlayerQuitEvent(Player p) { super(p); }
}
