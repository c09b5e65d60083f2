// Stand-in for the Paper API.
package org.bukkit.event.entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Event;
public class EntityDeathEvent extends Event {
    final LivingEntity e;
    public EntityDeathEvent(LivingEntity e) { this.e = e; }
    public LivingEntity getEntity() { return e; }
}
