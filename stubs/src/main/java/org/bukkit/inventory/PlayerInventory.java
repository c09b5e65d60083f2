// Stand-in for the Paper API.
package org.bukkit.inventory;
public class PlayerInventory extends Inventory {
    public PlayerInventory(InventoryHolder h) { super(h, 36, "Inventory"); }
}
