// Stand-in for the Paper API.
package org.bukkit.event.inventory;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.*;
import org.bukkit.inventory.*;
public class InventoryClickEvent extends Event implements Cancellable {
    final HumanEntity who;
    final InventoryView v;
    final Inventory i;
    final int s;
    boolean c;
    public InventoryClickEvent(HumanEntity who, InventoryView v, Inventory i, int s) { this.who = who; this.v = v; this.i = i; this.s = s; }
    public HumanEntity getWhoClicked() { return who; }
    public InventoryView getView() { return v; }
    public Inventory getClickedInventory() { return i; }
    public ItemStack getCurrentItem() { return i == null ? null : i.getItem(s); }
    public int getSlot() { return s; }
    public boolean isCancelled() { return c; }
    public void setCancelled(boolean c) { this.c = c; }
}
