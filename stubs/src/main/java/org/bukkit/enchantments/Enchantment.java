// Stand-in for the Paper API.
package org.bukkit.enchantments;
import java.util.*;
import org.bukkit.NamespacedKey;
public class Enchantment {
    static final List<Enchantment> ALL = new ArrayList<>();
    /**
     * Only these five enchantments exist here, so lookups of any other give null, unlike Bukkit,
     * which registers all vanilla enchantments.
     */
    public static final Enchantment DAMAGE_ALL = new Enchantment("DAMAGE_ALL", "sharpness"),
            PROTECTION_ENVIRONMENTAL = new Enchantment("PROTECTION_ENVIRONMENTAL", "protection"),
            DURABILITY = new Enchantment("DURABILITY", "unbreaking"), FIRE_ASPECT = new Enchantment("FIRE_ASPECT", "fire_aspect"),
            ARROW_DAMAGE = new Enchantment("ARROW_DAMAGE", "power");
    final String name;
    final NamespacedKey key;
    Enchantment(String n, String k) { name = n; key = NamespacedKey.minecraft(k); ALL.add(this); }
    public NamespacedKey getKey() { return key; }
    public String getName() { return name; }
    public static Enchantment getByName(String n) {
        for (Enchantment e : ALL) if (e.name.equals(n)) return e;
        return null;
    }
    public static Enchantment getByKey(NamespacedKey k) {
        for (Enchantment e : ALL) if (e.key.equals(k)) return e;
        return null;
    }
}
