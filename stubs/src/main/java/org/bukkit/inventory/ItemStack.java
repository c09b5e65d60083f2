// Stand-in for the Paper API.
package org.bukkit.inventory;
import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
/**
 * No equals override, so stacks compare by identity, unlike Bukkit.
 */
public class ItemStack {
    final Material type;
    final int amount;
    ItemMeta meta;
    public ItemStack(Material t) { this(t, 1); }
    public ItemStack(Material t, int a) { type = t; amount = a; }
    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public ItemMeta getItemMeta() { return type == Material.AIR ? null : meta == null ? new ItemMeta() : meta.clone(); }
    public boolean setItemMeta(ItemMeta m) { meta = m == null ? null : m.clone(); return true; }
    public boolean hasItemMeta() { return meta != null; }
    public ItemStack clone() { ItemStack s = new ItemStack(type, amount); s.meta = meta; return s; }
}
