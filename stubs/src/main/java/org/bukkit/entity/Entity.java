// Stand-in for the Paper API.
package org.bukkit.entity;
import static paperstandin.StandInServer.S;
import java.util.*;
import net.kyori.adventure.text.Component;
import org.bukkit.*;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.Vector;
public class Entity {
    UUID id = UUID.randomUUID();
    final EntityType type;
    Location loc;
    Vector vel = new Vector(0, 0, 0);
    Component name;
    int fire;
    boolean dead;
    final Map<String, MetadataValue> meta = new HashMap<>();
    public Entity(EntityType t, Location l) { type = t; loc = l.clone(); }
    public UUID getUniqueId() { return id; }
    public EntityType getType() { return type; }
    public World getWorld() { return loc.getWorld(); }
    public Location getLocation() { return loc.clone(); }
    public boolean teleport(Location l) { loc = l.clone(); return true; }
    public void remove() { dead = true; S.entities.remove(this); }
    public boolean isDead() { return dead; }
    public boolean isValid() { return !isDead() && S.entities.contains(this); }
    public void setVelocity(Vector v) { vel = v; }
    public Vector getVelocity() { return vel; }
    public void customName(Component c) { name = c; }
    public Component customName() { return name; }
    public void setCustomNameVisible(boolean b) {}
    public void setPersistent(boolean b) {}
    public void setFireTicks(int t) { fire = t; }
    public int getFireTicks() { return fire; }
    /**
     * This stub keeps one value per key whatever the owning plugin, and removeMetadata ignores its
     * plugin argument, unlike Bukkit, which stores and removes values per plugin.
     */
    public void setMetadata(String k, MetadataValue v) { meta.put(k, v); }
    public List<MetadataValue> getMetadata(String k) { return meta.containsKey(k) ? List.of(meta.get(k)) : List.of(); }
    public boolean hasMetadata(String k) { return meta.containsKey(k); }
    public void removeMetadata(String k, Plugin p) { meta.remove(k); }
}
