// Stand-in for the Paper API.
package org.bukkit.potion;
public class PotionEffectType {
    public static final PotionEffectType SLOW = new PotionEffectType("SLOW"), WEAKNESS = new PotionEffectType("WEAKNESS"),
            BLINDNESS = new PotionEffectType("BLINDNESS"), DAMAGE_RESISTANCE = new PotionEffectType("DAMAGE_RESISTANCE"),
            REGENERATION = new PotionEffectType("REGENERATION");
    final String name;
    PotionEffectType(String n) { name = n; }
    public String getName() { return name; }
}
