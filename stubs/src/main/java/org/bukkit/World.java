// Stand-in for the Paper API.
package org.bukkit;
import static paperstandin.StandInServer.S;
import java.util.*;
import org.bukkit.block.Block;
import org.bukkit.entity.*;
import org.bukkit.inventory.ItemStack;
public class World {
    final String name;
    public World(String n) { name = n; }
    public String getName() { return name; }
    /**
     * Fixed at 0.5, 65, 0.5 for every world; in Bukkit the spawn is stored per world and can be
     * moved.
     */
    public Location getSpawnLocation() { return new Location(this, 0.5, 65, 0.5); }
    /**
     * Always reports success and stores nothing, unlike Bukkit.
     */
    public <T> boolean setGameRule(GameRule<T> r, T v) { return true; }
    /**
     * Time and weather calls are ignored here, though Bukkit changes the world's clock and storm.
     */
    public void setTime(long t) {}
    public void setStorm(boolean b) {}
    public Block getBlockAt(int x, int y, int z) {
        return S.blocks.computeIfAbsent(this, k -> new LinkedHashMap<>()).computeIfAbsent(x + "," + y + "," + z, k -> new Block(this, x, y, z));
    }
    public Block getBlockAt(Location l) { return getBlockAt(l.getBlockX(), l.getBlockY(), l.getBlockZ()); }
    public Entity spawnEntity(Location l, EntityType t) {
        if (t == EntityType.UNKNOWN || t == EntityType.PLAYER || t == EntityType.DROPPED_ITEM) throw new IllegalArgumentException("Cannot spawn " + t);
        Location at = new Location(this, l.x, l.y, l.z);
        Entity e = t.ordinal() < 6 ? new Monster(t, at) : new LivingEntity(t, at);
        S.entities.add(e);
        return e;
    }
    public Item dropItemNaturally(Location l, ItemStack s) {
        Item i = new Item(new Location(this, l.x, l.y, l.z), s);
        S.entities.add(i);
        return i;
    }
    <T> List<T> all(Class<T> c) {
        List<T> r = new ArrayList<>();
        for (Entity e : S.entities) if (e.getWorld() == this && c.isInstance(e)) r.add(c.cast(e));
        return r;
    }
    public List<Entity> getEntities() { return all(Entity.class); }
    public List<LivingEntity> getLivingEntities() { return all(LivingEntity.class); }
    public List<Player> getPlayers() { return all(Player.class); }
    public Collection<Entity> getNearbyEntities(Location l, double x, double y, double z) {
        List<Entity> r = getEntities();
        r.removeIf(e -> { Location o = e.getLocation(); return Math.abs(o.x - l.x) > x || Math.abs(o.y - l.y) > y || Math.abs(o.z - l.z) > z; });
        return r;
    }
    /**
     * Sounds, particles and lightning do nothing here.
     */
    public void playSound(Location l, Sound s, float v, float p) {}
    public void spawnParticle(Particle p, Location l, int n, double x, double y, double z, double extra) {}
    public void strikeLightningEffect(Location l) {}
}
