/*
 * Unit-checks the rules behind a run without starting one: loot drawn by rarity and tier, avoiding
 * the item just given and falling back to a gold nugget; boss health, damage and cooldown scaling;
 * and token rewards weighed by hard mode, party size, time and deaths with a floor of 50. Each
 * rule object is built directly from the enabled plug-in.
 */
package com.example.mythicdungeons;

import com.example.mythicdungeons.dungeon.DungeonTier;
import com.example.mythicdungeons.instance.DungeonInstance;
import com.example.mythicdungeons.loot.LootManager;
import com.example.mythicdungeons.loot.LootRarity;
import com.example.mythicdungeons.reward.RewardCalculator;
import com.example.mythicdungeons.scale.DifficultyScaler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RulesTest extends PluginTest {

    @Test
    void lootIsFilteredByTierAvoidsRecentItemsAndFallsBackToAGoldNugget() throws IOException {
        // The three items are written before the LootManager below is created, so the draws can
        // only pick from them.
        Files.writeString(new File(plugin.getDataFolder(), "loot.yml").toPath(), String.join("\n",
                "items:",
                "  blade: {rarity: COMMON, material: IRON_SWORD}",
                "  bread: {rarity: COMMON, material: BREAD}",
                "  plate: {rarity: RARE, material: DIAMOND_CHESTPLATE, requiredTier: 3}"));
        LootManager loot = new LootManager(plugin, null);
        UUID player = UUID.randomUUID();

        // HEROIC is tier 2 and the only RARE item needs tier 3, so there is nothing to draw and a
        // gold nugget is returned.
        assertEquals(Material.GOLD_NUGGET, loot.createLootItemForPlayer(player, DungeonTier.HEROIC, LootRarity.RARE).getType());
        assertEquals(Material.DIAMOND_CHESTPLATE, loot.createLootItemForPlayer(player, DungeonTier.MYTHIC, LootRarity.RARE).getType());
        // With two commons, the second draw differs from the first because the item just given is
        // avoided.
        Material first = loot.createLootItemForPlayer(player, DungeonTier.NORMAL, LootRarity.COMMON).getType();
        Material second = loot.createLootItemForPlayer(player, DungeonTier.NORMAL, LootRarity.COMMON).getType();
        assertNotEquals(first, second);
        // The third draw still comes from the same two commons.
        assertTrue(Set.of(Material.IRON_SWORD, Material.BREAD)
                .contains(loot.createLootItemForPlayer(player, DungeonTier.NORMAL, LootRarity.COMMON).getType()));
    }

    @Test
    void bossesScaleWithPartyTierAndHardModeAndCooldownsKeepAFloor() {
        DifficultyScaler scaler = new DifficultyScaler(plugin);
        assertEquals(1000.0, scaler.calculateBossHealth(1000, 1, DungeonTier.NORMAL, false), 1e-6);
        // Three members double the health: +50% for each member beyond the first.
        assertEquals(2000.0, scaler.calculateBossHealth(1000, 3, DungeonTier.NORMAL, false), 1e-6);
        assertEquals(3750.0, scaler.calculateBossHealth(1000, 1, DungeonTier.MYTHIC, true), 1e-6);
        // One extra member adds 15% to damage: 10 × 1.15 = 11.5.
        assertEquals(11.5, scaler.calculateDamage(10, 2, DungeonTier.NORMAL, false), 1e-6);
        // LEGENDARY shortens cooldowns: 200 ticks becomes 140, i.e. × 0.7.
        assertEquals(140, scaler.adjustCooldownTicks(200, DungeonTier.LEGENDARY));
        // A 20-tick cooldown is raised to the 40-tick floor.
        assertEquals(40, scaler.adjustCooldownTicks(20, DungeonTier.NORMAL));
    }

    @Test
    void tokenRewardsWeighHardModeDeathsAndTimeWithAFloorOf50() {
        RewardCalculator rewards = new RewardCalculator(plugin, null);
        UUID player = UUID.randomUUID();
        DungeonInstance run = new DungeonInstance("a", UUID.randomUUID(), DungeonTier.HEROIC, null, null, true, 1200);
        run.recordDeath(player);
        // 200 base + 2 members * 20 + 160 hard mode + 120 time bonus - 15 per death
        assertEquals(505, rewards.calculateTokenReward(run, 2));

        // Ten deaths on a slow, normal-mode solo run would push the total below 50, so the floor
        // of 50 applies.
        DungeonInstance slow = new DungeonInstance("b", UUID.randomUUID(), DungeonTier.NORMAL, null, null, false, 0);
        for (int i = 0; i < 10; i++) {
            slow.recordDeath(player);
        }
        assertEquals(50, rewards.calculateTokenReward(slow, 1));
    }
}
