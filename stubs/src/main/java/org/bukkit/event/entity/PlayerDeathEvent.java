// Stand-in for the Paper API.
package org.bukkit.event.entity;
import org.bukkit.entity.Player;
public class PlayerDeathEvent extends EntityDeathEvent {
    public PlayerDeathEvent(Player p) { super(p); }
    public Player getEntity() { return (Player) e; }
}
