// Stand-in for the Paper API.
package org.bukkit.entity;
import static paperstandin.StandInServer.S;
import java.util.*;
import org.bukkit.Location;
import org.bukkit.attribute.*;
import org.bukkit.event.entity.*;
import org.bukkit.potion.*;
public class LivingEntity extends Entity {
    double hp = 20;
    final AttributeInstance max = new AttributeInstance(20);
    final Map<PotionEffectType, PotionEffect> fx = new LinkedHashMap<>();
    final Map<PotionEffectType, Long> end = new HashMap<>();
    public LivingEntity(EntityType t, Location l) { super(t, l); }
    public double getHealth() { return Math.min(hp, max.getValue()); }
    public void setHealth(double h) {
        if (h < 0 || h > max.getValue()) throw new IllegalArgumentException("Health must be between 0 and " + max.getValue() + ", not " + h);
        boolean d = isDead();
        hp = h;
        if (h <= 0 && !d) {
            fx.clear();
            end.clear();
            S.callEvent(this instanceof Player p ? new PlayerDeathEvent(p) : new EntityDeathEvent(this));
            if (this instanceof Player p) p.respawn(); else remove();
        }
    }
    public boolean isDead() { return dead || hp <= 0; }
    /**
     * Every attribute maps to the one max-health instance here, unlike Bukkit, which keeps a
     * separate instance for each attribute.
     */
    public AttributeInstance getAttribute(Attribute a) { return max; }
    public void damage(double a) { damage(a, null); }
    public void damage(double a, Entity by) {
        if (isDead()) return;
        EntityDamageEvent e = by == null ? new EntityDamageEvent(this, a) : new EntityDamageByEntityEvent(by, this, a);
        S.callEvent(e);
        if (!e.isCancelled()) setHealth(Math.max(0, getHealth() - e.getFinalDamage()));
    }
    public boolean addPotionEffect(PotionEffect e) {
        fx.put(e.getType(), e);
        end.put(e.getType(), e.getDuration() < 0 ? Long.MAX_VALUE : S.ticks + e.getDuration());
        return true;
    }
    public void removePotionEffect(PotionEffectType t) { fx.remove(t); }
    public boolean hasPotionEffect(PotionEffectType t) { return getPotionEffect(t) != null; }
    public PotionEffect getPotionEffect(PotionEffectType t) { getActivePotionEffects(); return fx.get(t); }
    public Collection<PotionEffect> getActivePotionEffects() {
        end.values().removeIf(v -> v <= S.ticks);
        fx.keySet().retainAll(end.keySet());
        return new ArrayList<>(fx.values());
    }
    /**
     * The flag is ignored in this stub, unlike Paper, where it controls despawning at a distance.
     */
    public void setRemoveWhenFarAway(boolean b) {}
}
