/*
 * Holds the dungeon loot tables read from loot.yml, grouped by rarity, and builds reward items
 * from them for room chests and boss kills. It steers each player away from the last eight items
 * they received. It also opens a token shop whose prices live in item lore: openShop writes a Cost
 * line, and handleShopPurchase reads it back, spends tokens through the data storage and hands
 * over a copy. Items that do not fit in a player's inventory are dropped at their feet. The
 * constructor calls reload, so the tables are filled before any roll.
 */
package com.example.mythicdungeons.loot;

import com.example.mythicdungeons.data.DataStorage;
import com.example.mythicdungeons.dungeon.DungeonTier;
import com.example.mythicdungeons.instance.DungeonInstance;
import com.example.mythicdungeons.party.Party;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

public class LootManager {
    private final JavaPlugin plugin;
    private final DataStorage dataStorage;
    private final Random random;

    /**
     * One list per rarity, replaced on every reload; after reload each rarity has a list, so get
     * on it never returns null.
     */
    private final Map<LootRarity, List<LootItemDefinition>> lootByRarity;
    /**
     * For each player, the ids of up to eight most recently awarded items, oldest first.
     */
    private final Map<UUID, Deque<String>> recentLoot;
    private String shopTitle;
    /**
     * A single marker holder shared by every shop inventory that is opened; isShopInventory uses
     * it to recognise them.
     */
    private final ShopHolder shopHolder;

    public LootManager(JavaPlugin plugin, DataStorage dataStorage) {
        this.plugin = plugin;
        this.dataStorage = dataStorage;
        this.random = new Random();
        this.lootByRarity = new EnumMap<>(LootRarity.class);
        this.recentLoot = new HashMap<>();
        this.shopHolder = new ShopHolder();
        reload();
    }

    public void reload() {
        // Fresh lists replace the old ones, so a reload drops items removed from the file; if
        // loading fails partway, the items read so far stay in the pools.
        for (LootRarity rarity : LootRarity.values()) {
            lootByRarity.put(rarity, new ArrayList<>());
        }
        shopTitle = ChatColor.translateAlternateColorCodes('&', plugin.getConfig().getString("shop.title", "Dungeon Shop"));

        try {
            File lootFile = new File(plugin.getDataFolder(), "loot.yml");
            // On first run the bundled default loot.yml is copied out, without overwriting an
            // existing file.
            if (!lootFile.exists()) {
                plugin.saveResource("loot.yml", false);
            }
            FileConfiguration cfg = YamlConfiguration.loadConfiguration(lootFile);
            ConfigurationSection items = cfg.getConfigurationSection("items");
            // Without an items section every pool stays empty, and every roll falls back to a gold
            // nugget.
            if (items == null) {
                return;
            }

            for (String key : items.getKeys(false)) {
                ConfigurationSection section = items.getConfigurationSection(key);
                if (section == null) {
                    continue;
                }
                // Missing fields take defaults: COMMON rarity, STONE when the material is absent
                // or unknown, the section key as display name, and required tier 1.
                LootRarity rarity = LootRarity.fromString(section.getString("rarity", "COMMON"));
                Material material = Material.matchMaterial(section.getString("material", "STONE"));
                if (material == null) {
                    material = Material.STONE;
                }

                Map<String, Integer> enchants = new HashMap<>();
                ConfigurationSection enchSec = section.getConfigurationSection("enchantments");
                if (enchSec != null) {
                    for (String ench : enchSec.getKeys(false)) {
                        // An enchantment whose level cannot be read is stored as level 1.
                        enchants.put(ench, enchSec.getInt(ench, 1));
                    }
                }

                LootItemDefinition definition = new LootItemDefinition(
                        key,
                        section.getString("displayName", key),
                        section.getStringList("lore"),
                        material,
                        enchants,
                        section.getInt("customModelData", 0),
                        section.getDouble("dropChance", 0.1),
                        section.getInt("requiredTier", 1),
                        rarity
                );
                lootByRarity.get(rarity).add(definition);
            }
        } catch (Exception ex) {
            plugin.getLogger().log(Level.SEVERE, "Failed to load loot tables.", ex);
        }
    }

    public LootRarity rollRarity() {
        // A uniform roll in [0,1) splits into 60% COMMON, 25% RARE, 10% EPIC and 5% LEGENDARY; for
        // example, 0.90 passes the 0.85 check but not 0.95, giving EPIC.
        double roll = random.nextDouble();
        if (roll < 0.60D) {
            return LootRarity.COMMON;
        }
        if (roll < 0.85D) {
            return LootRarity.RARE;
        }
        if (roll < 0.95D) {
            return LootRarity.EPIC;
        }
        return LootRarity.LEGENDARY;
    }

    /**
     * A null forcedRarity means a random rarity; tier must not be null, because its level filters
     * the pool.
     */
    public ItemStack createLootItemForPlayer(UUID playerId, DungeonTier tier, LootRarity forcedRarity) {
        LootRarity rarity = forcedRarity == null ? rollRarity() : forcedRarity;
        List<LootItemDefinition> candidates = new ArrayList<>(lootByRarity.getOrDefault(rarity, Collections.emptyList()));
        // Removes items that need a higher tier: at tier level 2, an item with requiredTier 3 is
        // dropped and one with requiredTier 2 stays.
        candidates.removeIf(c -> c.getRequiredTier() > tier.getLevel());

        if (candidates.isEmpty()) {
            // When nothing qualifies, a single gold nugget is returned and nothing is recorded as
            // recent loot.
            return new ItemStack(Material.GOLD_NUGGET, 1);
        }

        // Prefer items the player has not received recently; fall back to the full pool.
        Deque<String> recent = recentLoot.computeIfAbsent(playerId, k -> new ArrayDeque<>());
        List<LootItemDefinition> unique = new ArrayList<>();
        for (LootItemDefinition def : candidates) {
            if (!recent.contains(def.getId())) {
                unique.add(def);
            }
        }
        // If every candidate is among the recent eight, repeats are allowed rather than giving
        // nothing.
        if (unique.isEmpty()) {
            unique = candidates;
        }

        LootItemDefinition selected = unique.get(random.nextInt(unique.size()));
        rememberLoot(playerId, selected.getId());
        return buildItem(selected);
    }

    public void distributeBossLoot(DungeonInstance instance, Party party) {
        if (instance == null || party == null) {
            return;
        }
        // Offline members get no items and no tokens.
        for (UUID memberId : party.getMembers()) {
            Player member = Bukkit.getPlayer(memberId);
            if (member == null || !member.isOnline()) {
                continue;
            }
            // Each online member always gets an epic item; an extra legendary roll succeeds about
            // one time in twenty.
            ItemStack epic = createLootItemForPlayer(memberId, instance.getTier(), LootRarity.EPIC);
            giveItem(member, epic);

            double legendaryChance = 0.05D;
            if (random.nextDouble() <= legendaryChance) {
                ItemStack legendary = createLootItemForPlayer(memberId, instance.getTier(), LootRarity.LEGENDARY);
                giveItem(member, legendary);
            }
            // Tokens scale with the tier: level 3 gives 25 * 3 = 75 tokens.
            int tokenReward = 25 * instance.getTier().getLevel();
            dataStorage.addTokens(memberId, tokenReward);
            member.sendMessage(ChatColor.GOLD + "Boss reward: Epic loot + " + tokenReward + " tokens.");
        }
    }

    public void distributeRoomChestLoot(Player looter, DungeonTier tier) {
        if (looter == null) {
            return;
        }
        // Passing null rarity uses the normal 60/25/10/5 rarity roll.
        ItemStack rolled = createLootItemForPlayer(looter.getUniqueId(), tier, null);
        giveItem(looter, rolled);
    }

    public void openShop(Player player) {
        if (player == null) {
            return;
        }
        // The shared holder marks this inventory for isShopInventory; slots 10, 12, 14 and 16 sit
        // in the middle row of the 27-slot grid.
        Inventory shop = Bukkit.createInventory(shopHolder, 27, shopTitle);
        shop.setItem(10, createShopItem(Material.GOLDEN_APPLE, "&6Healing Draft", 120, "Strong emergency healing consumable"));
        shop.setItem(12, createShopItem(Material.ENDER_PEARL, "&bBlink Charge", 180, "Short-range tactical teleport"));
        shop.setItem(14, createShopItem(Material.TOTEM_OF_UNDYING, "&dRevival Sigil", 420, "Automatic protection from lethal hit"));
        shop.setItem(16, createShopItem(Material.NETHERITE_SCRAP, "&5Forge Catalyst", 520, "Upgrade material for high tier crafting"));
        player.openInventory(shop);
    }

    public boolean isShopInventory(Inventory inventory) {
        return inventory != null && inventory.getHolder() instanceof ShopHolder;
    }

    /**
     * Returns false when the clicked item has no readable cost, and true once the click is
     * handled, whether or not the tokens were enough, so true does not mean a purchase happened.
     */
    public boolean handleShopPurchase(Player player, ItemStack clickedItem) {
        if (player == null || clickedItem == null || clickedItem.getType() == Material.AIR) {
            return false;
        }

        ItemMeta meta = clickedItem.getItemMeta();
        if (meta == null || meta.getLore() == null || meta.getLore().isEmpty()) {
            return false;
        }

        int cost = extractCost(meta.getLore());
        if (cost <= 0) {
            return false;
        }

        // trySpendTokens both checks and deducts, and the item is handed over only when it reports
        // success.
        if (!dataStorage.trySpendTokens(player.getUniqueId(), cost)) {
            int balance = dataStorage.getTokens(player.getUniqueId());
            player.sendMessage(ChatColor.RED + "Not enough tokens. Required: " + cost + ", current: " + balance);
            return true;
        }

        // The copy's lore is replaced by a single line, so extractCost finds no price on the
        // purchased item.
        ItemStack reward = clickedItem.clone();
        ItemMeta rewardMeta = reward.getItemMeta();
        if (rewardMeta != null) {
            rewardMeta.setLore(List.of(ChatColor.GRAY + "Purchased from Dungeon Shop"));
            reward.setItemMeta(rewardMeta);
        }
        giveItem(player, reward);
        player.sendMessage(ChatColor.GREEN + "Purchased item for " + cost + " tokens.");
        return true;
    }

    private ItemStack createShopItem(Material material, String name, int cost, String description) {
        ItemStack stack = new ItemStack(material, 1);
        ItemMeta meta = stack.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(ChatColor.translateAlternateColorCodes('&', name));
            // The second lore line carries the price that extractCost later parses from this same
            // item.
            meta.setLore(List.of(ChatColor.GRAY + description, ChatColor.GOLD + "Cost: " + cost + " tokens"));
            meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
            stack.setItemMeta(meta);
        }
        return stack;
    }

    /**
     * Scans the lore lines, with color codes removed, for the first one containing cost: in any
     * letter case and keeps only its digits; Cost: 120 tokens yields 120. Returns -1 when no such
     * line contains a digit.
     */
    private int extractCost(List<String> lore) {
        for (String line : lore) {
            String clean = ChatColor.stripColor(line);
            if (clean == null || !clean.toLowerCase().contains("cost:")) {
                continue;
            }
            String digits = clean.replaceAll("[^0-9]", "");
            if (!digits.isBlank()) {
                return Integer.parseInt(digits);
            }
        }
        return -1;
    }

    // What does not fit in the inventory drops at the player's feet.
    private void giveItem(Player player, ItemStack item) {
        // addItem returns the stacks it could not place; each one is dropped naturally near the
        // player.
        for (ItemStack left : player.getInventory().addItem(item).values()) {
            player.getWorld().dropItemNaturally(player.getLocation(), left);
        }
    }

    private void rememberLoot(UUID playerId, String itemId) {
        Deque<String> deque = recentLoot.computeIfAbsent(playerId, k -> new ArrayDeque<>());
        deque.addLast(itemId);
        // Keeps only the eight newest ids: a ninth award pushes out the oldest.
        while (deque.size() > 8) {
            deque.removeFirst();
        }
    }

    private ItemStack buildItem(LootItemDefinition def) {
        ItemStack item = new ItemStack(def.getMaterial(), 1);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return item;
        }

        meta.setDisplayName(ChatColor.translateAlternateColorCodes('&', def.getDisplayName()));
        List<String> lore = new ArrayList<>();
        for (String line : def.getLore()) {
            lore.add(ChatColor.translateAlternateColorCodes('&', line));
        }
        lore.add(ChatColor.DARK_GRAY + "Rarity: " + def.getRarity().name());
        meta.setLore(lore);

        // Zero, the default from reload, leaves custom model data unset.
        if (def.getCustomModelData() > 0) {
            meta.setCustomModelData(def.getCustomModelData());
        }

        for (Map.Entry<String, Integer> pair : def.getEnchantments().entrySet()) {
            // Looks up the enchantment first by its upper-cased legacy name, then by a minecraft
            // namespaced key in lower case, so the config may use either spelling; unknown names
            // are skipped.
            Enchantment enchantment = Enchantment.getByName(pair.getKey().toUpperCase());
            if (enchantment == null) {
                NamespacedKey key = NamespacedKey.minecraft(pair.getKey().toLowerCase());
                enchantment = Enchantment.getByKey(key);
            }
            if (enchantment != null) {
                // Levels below 1 are raised to 1, and the true flag lets levels above the normal
                // maximum stand.
                meta.addEnchant(enchantment, Math.max(1, pair.getValue()), true);
            }
        }
        // Enchantments and attributes are hidden from the tooltip, while the rarity lore line
        // added above stays visible.
        meta.addItemFlags(ItemFlag.HIDE_ENCHANTS, ItemFlag.HIDE_ATTRIBUTES);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Only the type matters: isShopInventory checks for it, and it returns no inventory of its
     * own.
     */
    private static class ShopHolder implements InventoryHolder {
        @Override
        public Inventory getInventory() {
            return null;
        }
    }
}
