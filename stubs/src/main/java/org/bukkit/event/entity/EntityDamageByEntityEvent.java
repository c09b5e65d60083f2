// Stand-in for the Paper API.
package org.bukkit.event.entity;
import org.bukkit.entity.Entity;
public class EntityDamageByEntityEvent extends EntityDamageEvent {
    final Entity by;
    public EntityDamageByEntityEvent(Entity by, Entity e, double d) { super(e, d); this.by = by; }
    public Entity getDamager() { return by; }
}
