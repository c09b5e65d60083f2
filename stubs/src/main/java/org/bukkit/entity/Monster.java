// Stand-in for the Paper API.
package org.bukkit.entity;
import org.bukkit.Location;
public class Monster extends LivingEntity {
    public Monster(EntityType t, Location l) { super(t, l); }
}
