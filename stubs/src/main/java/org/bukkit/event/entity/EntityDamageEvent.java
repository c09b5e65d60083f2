// Stand-in for the Paper API.
package org.bukkit.event.entity;
import org.bukkit.entity.Entity;
import org.bukkit.event.*;
public class EntityDamageEvent extends Event implements Cancellable {
    final Entity e;
    double d;
    boolean c;
    public EntityDamageEvent(Entity e, double d) { this.e = e; this.d = d; }
    public Entity getEntity() { return e; }
    public double getDamage() { return d; }
    public void setDamage(double d) { this.d = d; }
    /**
     * Returns raw damage here, while Bukkit applies armor and other modifiers.
     */
    public double getFinalDamage() { return d; }
    public boolean isCancelled() { return c; }
    public void setCancelled(boolean c) { this.c = c; }
}
