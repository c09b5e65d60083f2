// Stand-in for the Paper API.
package org.bukkit.inventory.meta;
import java.util.*;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
public class ItemMeta {
    String name;
    List<String> lore;
    Integer model;
    final Set<ItemFlag> flags = new HashSet<>();
    final Map<Enchantment, Integer> ench = new LinkedHashMap<>();
    public String getDisplayName() { return name; }
    public void setDisplayName(String n) { name = n; }
    public boolean hasDisplayName() { return name != null; }
    public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); }
    public void setLore(List<String> l) { lore = l == null ? null : new ArrayList<>(l); }
    public void addItemFlags(ItemFlag... f) { flags.addAll(List.of(f)); }
    public void setCustomModelData(Integer m) { model = m; }
    /**
     * ignoreLimit is ignored, so any level is stored, whereas Bukkit refuses levels above the
     * maximum when the flag is false.
     */
    public boolean addEnchant(Enchantment e, int level, boolean ignoreLimit) { return !Integer.valueOf(level).equals(ench.put(e, level)); }
    public Map<Enchantment, Integer> getEnchants() { return new LinkedHashMap<>(ench); }
    public ItemMeta clone() {
        ItemMeta m = new ItemMeta();
        m.name = name;
        m.setLore(lore);
        m.model = model;
        m.flags.addAll(flags);
        m.ench.putAll(ench);
        return m;
    }
}
