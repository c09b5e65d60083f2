/*
 * Stops players moving items while a shop inventory, as LootManager recognizes it, is open on top,
 * and treats a click on an item inside that shop as a purchase handed to LootManager.
 */
package com.example.mythicdungeons.listener;

import com.example.mythicdungeons.loot.LootManager;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;

public class ShopInventoryListener implements Listener {
    private final LootManager lootManager;

    public ShopInventoryListener(LootManager lootManager) {
        this.lootManager = lootManager;
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        Inventory top = event.getView().getTopInventory();
        if (!lootManager.isShopInventory(top)) {
            return;
        }

        // Cancelled before the checks below, so clicks in the player's own inventory, such as
        // shift-clicks into the shop, are blocked too.
        event.setCancelled(true);
        if (event.getClickedInventory() == null || !event.getClickedInventory().equals(top)) {
            return;
        }
        // Clicks on empty slots buy nothing.
        if (event.getCurrentItem() == null) {
            return;
        }
        lootManager.handleShopPurchase(player, event.getCurrentItem());
    }
}
