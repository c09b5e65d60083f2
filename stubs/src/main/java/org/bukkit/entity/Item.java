// Stand-in for the Paper API: an item lying on the ground; nobody picks it up (no physics).
package org.bukkit.entity;
import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;
public class Item extends Entity {
    final ItemStack stack;
    public Item(Location l, ItemStack s) { super(EntityType.DROPPED_ITEM, l); stack = s.clone(); }
    public ItemStack getItemStack() { return stack.clone(); }
}
