// Stand-in for the Paper API.
package org.bukkit.potion;
public class PotionEffect {
    final PotionEffectType type;
    final int duration, amplifier;
    /**
     * The ambient, particle and icon flags are discarded here, unlike Bukkit, which keeps them.
     */
    public PotionEffect(PotionEffectType t, int d, int a, boolean ambient, boolean particles, boolean icon) { type = t; duration = d; amplifier = a; }
    public PotionEffect(PotionEffectType t, int d, int a) { this(t, d, a, false, true, true); }
    public PotionEffectType getType() { return type; }
    public int getDuration() { return duration; }
    public int getAmplifier() { return amplifier; }
}
