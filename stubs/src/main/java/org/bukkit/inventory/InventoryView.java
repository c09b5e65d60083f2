// Stand-in for the Paper API.
package org.bukkit.inventory;
public class InventoryView {
    final Inventory top, bottom;
    public InventoryView(Inventory t, Inventory b) { top = t; bottom = b; }
    public Inventory getTopInventory() { return top; }
    public Inventory getBottomInventory() { return bottom; }
    public String getTitle() { return top.title; }
}
