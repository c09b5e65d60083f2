// Stand-in for the Paper API.
package org.bukkit.inventory;
import java.util.HashMap;
import org.bukkit.Material;
public class Inventory {
    final InventoryHolder holder;
    final ItemStack[] items;
    final String title;
    public Inventory(InventoryHolder h, int size, String t) { holder = h; items = new ItemStack[size]; title = t; }
    public int getSize() { return items.length; }
    public ItemStack getItem(int i) { return items[i]; }
    public void setItem(int i, ItemStack s) { items[i] = s == null || s.type == Material.AIR ? null : s; }
    /**
     * Each stack goes whole into the first empty slot, without merging into matching partial
     * stacks as Bukkit does.
     */
    public HashMap<Integer, ItemStack> addItem(ItemStack... a) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < a.length; i++) {
            int j = 0;
            while (j < items.length && items[j] != null) j++;
            if (j < items.length) items[j] = a[i].clone(); else left.put(i, a[i]);
        }
        return left;
    }
    public InventoryHolder getHolder() { return holder; }
    public ItemStack[] getContents() { return items.clone(); }
    public boolean contains(Material m) {
        for (ItemStack s : items) if (s != null && s.type == m) return true;
        return false;
    }
}
