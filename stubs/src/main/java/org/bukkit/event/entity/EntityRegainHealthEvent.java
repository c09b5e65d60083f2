// Stand-in for the Paper API.
package org.bukkit.event.entity;
import org.bukkit.entity.Entity;
import org.bukkit.event.*;
public class EntityRegainHealthEvent extends Event implements Cancellable {
    final Entity e;
    double a;
    boolean c;
    public EntityRegainHealthEvent(Entity e, double a) { this.e = e; this.a = a; }
    public Entity getEntity() { return e; }
    public double getAmount() { return a; }
    public void setAmount(double a) { this.a = a; }
    public boolean isCancelled() { return c; }
    public void setCancelled(boolean c) { this.c = c; }
}
