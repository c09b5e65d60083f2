// Stand-in for the Paper API.
package org.bukkit.entity;
import org.bukkit.Location;
import org.bukkit.inventory.*;
public class HumanEntity extends LivingEntity implements InventoryHolder {
    final PlayerInventory inv = new PlayerInventory(this);
    InventoryView view;
    public HumanEntity(EntityType t, Location l) { super(t, l); }
    public PlayerInventory getInventory() { return inv; }
    public InventoryView openInventory(Inventory i) { return view = new InventoryView(i, inv); }
    /**
     * Builds a new empty crafting grid per call; Paper keeps one.
     */
    public InventoryView getOpenInventory() { return view != null ? view : new InventoryView(new Inventory(this, 5, "Crafting"), inv); }
    public void closeInventory() { view = null; }
}
