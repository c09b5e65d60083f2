/*
 * Turns chests inside dungeon instances into one-time loot rooms. When a player in an instance
 * right-clicks a chest, the click is cancelled. If no living monster is nearby and the chest was
 * not claimed before, the player gets a rolled item from the loot manager. Claimed chests are
 * remembered by world name and block coordinates, turned into barrels, and forgotten when their
 * world unloads.
 */
package com.example.mythicdungeons.listener;

import com.example.mythicdungeons.instance.DungeonInstance;
import com.example.mythicdungeons.instance.InstanceManager;
import com.example.mythicdungeons.loot.LootManager;

import java.util.HashSet;
import java.util.Set;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.world.WorldUnloadEvent;

public class DungeonChestListener implements Listener {
    private final InstanceManager instanceManager;
    private final LootManager lootManager;
    /**
     * Keys of the form world:x:y:z for chests already claimed; held only in memory, so the set
     * starts empty each time the listener is constructed.
     */
    private final Set<String> looted;

    public DungeonChestListener(InstanceManager instanceManager, LootManager lootManager) {
        this.instanceManager = instanceManager;
        this.lootManager = lootManager;
        this.looted = new HashSet<>();
    }

    /**
     * With ignoreCancelled, clicks that another handler has already cancelled never reach this
     * method.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onInteract(PlayerInteractEvent event) {
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) {
            return;
        }
        Block block = event.getClickedBlock();
        if (block == null || (block.getType() != Material.CHEST && block.getType() != Material.TRAPPED_CHEST)) {
            return;
        }
        Player player = event.getPlayer();
        DungeonInstance instance = instanceManager.getInstanceByPlayer(player.getUniqueId());
        if (instance == null) {
            return;
        }

        // A chest at 10, 64, -3 in world dungeon_1 gives the key dungeon_1:10:64:-3; onWorldUnload
        // relies on the world name coming first.
        String key = block.getWorld().getName() + ":" + block.getX() + ":" + block.getY() + ":" + block.getZ();
        if (looted.contains(key)) {
            event.setCancelled(true);
            player.sendMessage(ChatColor.GRAY + "This chest was already looted.");
            return;
        }

        boolean hasMonsters = false;
        // The search box reaches 10 blocks out on X and Z and 6 on Y from the block's location;
        // one living monster inside it is enough to lock the chest.
        for (Entity entity : block.getWorld().getNearbyEntities(block.getLocation(), 10.0D, 6.0D, 10.0D)) {
            if (entity instanceof Monster && !entity.isDead()) {
                hasMonsters = true;
                break;
            }
        }
        if (hasMonsters) {
            event.setCancelled(true);
            player.sendMessage(ChatColor.RED + "Clear all enemies in this room before opening the chest.");
            return;
        }

        // Cancelling stops the vanilla chest inventory from opening, so the player receives only
        // the rolled item.
        event.setCancelled(true);
        lootManager.distributeRoomChestLoot(player, instance.getTier());
        looted.add(key);

        // The false flag skips physics updates for the swap; a barrel fails the chest check above,
        // so later clicks on it return early instead of reaching the looted message.
        block.setType(Material.BARREL, false);
        player.sendMessage(ChatColor.GREEN + "Treasure claimed.");
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onWorldUnload(WorldUnloadEvent event) {
        // The trailing colon keeps a world named dungeon from clearing the keys of dungeon_2.
        String prefix = event.getWorld().getName() + ":";
        looted.removeIf(key -> key.startsWith(prefix));
    }
}
