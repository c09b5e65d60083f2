// Stand-in for the Paper API.
package org.bukkit.event.player;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.block.Action;
public class PlayerInteractEvent extends PlayerEvent implements Cancellable {
    final Action a;
    final Block b;
    boolean c;
    public PlayerInteractEvent(Player p, Action a, Block b) { super(p); this.a = a; this.b = b; }
    public Action getAction() { return a; }
    public Block getClickedBlock() { return b; }
    public boolean isCancelled() { return c; }
    public void setCancelled(boolean c) { this.c = c; }
}
