/*
 * Checks a whole run end to end: generation of rooms, chests, monsters and boss room; chests that
 * open once after their room is cleared; the boss kill's rewards, achievements, summary, closing
 * and leaderboard; the token shop; weekly rewards; and that stopping the server force-closes an
 * open run in the database. async work is awaited, and a tick follows when a reply must come back
 * on the main thread.
 */
package com.example.mythicdungeons;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DungeonRunTest extends PluginTest {

    @Test
    void generationBuildsTheTiersRoomsChestsMonstersAndBossRoom() {
        Player alice = server.join("alice");
        World world = startRun("HEROIC", alice);
        // The leader is placed at the start room spawn.
        assertEquals(new Location(world, 0.5, 65, 0.5), alice.getLocation());
        for (int room = 1; room <= 3; room++) {
            // Rooms 1 to 3 sit 40 blocks apart along x (x 40, 80 and 120), each with a chest at y
            // 65, z 0.
            Block chest = world.getBlockAt(room * 40, 65, 0);
            assertEquals(Material.CHEST, chest.getType());
            // A stone-brick block stands 7 blocks along x and 5 along z from each chest, one block
            // higher.
            assertEquals(Material.STONE_BRICKS, world.getBlockAt(room * 40 + 7, 66, 5).getType());
            // Each room holds three monsters within 10 × 6 × 10 blocks of its chest.
            assertEquals(3, world.getNearbyEntities(chest.getLocation(), 10, 6, 10).stream().filter(e -> e instanceof Monster).count());
        }
        // The boss room follows at x 160, with the boss at its block centre.
        assertEquals(160.5, boss(world).getLocation().getX());
    }

    @Test
    void aChestOpensOnceItsRoomIsClearAndOnlyOnce() {
        Player alice = server.join("alice");
        World world = startRun("NORMAL", alice);
        run("click alice 40 65 0");
        assertSaid(alice, "Clear all enemies in this room before opening the chest.");
        // Once the room's monsters are killed, the same click claims the chest.
        run("attack alice zombie 100", "attack alice skeleton 100", "click alice 40 65 0");
        assertSaid(alice, "Treasure claimed.");
        // A claimed chest turns into a barrel and Alice holds one new item.
        assertEquals(Material.BARREL, world.getBlockAt(40, 65, 0).getType());
        assertEquals(1, Arrays.stream(alice.getInventory().getContents()).filter(Objects::nonNull).count());

        // With a full inventory, the second room's loot has nowhere to go and lies on the ground
        // with its rarity lore.
        fillInventory(alice);
        run("move alice 80 65 0", "attack alice zombie 100", "attack alice skeleton 100", "click alice 80 65 0");
        assertEquals(Material.BARREL, world.getBlockAt(80, 65, 0).getType());
        assertTrue(dropped(world).stream().anyMatch(lore -> lore.contains("Rarity: ")), "a full inventory drops the loot");
    }

    @Test
    void killingTheBossRewardsThePartyAndClosesTheRun() {
        Player alice = server.join("alice");
        Player bob = server.join("bob");
        World world = startRun("NORMAL", alice, bob);
        // Taking 5 and healing 4 gives a healing stat of 4.0, checked in the summary below.
        run("damage alice 5", "heal alice 4");
        fillInventory(bob);
        LivingEntity boss = boss(world);
        // One more than the boss's health: the damage stat records this full amount, not just the
        // health removed.
        double dealt = boss.getHealth() + 1;
        boss.damage(dealt, alice);
        // Rewards are finished off the main thread, so the checks wait for that work first.
        server.awaitAsync();
        for (Player player : new Player[] {alice, bob}) {
            assertSaid(player, "Boss reward: Epic loot + 25 tokens.");
            assertSaid(player, "Dungeon Tokens.");
            assertSaid(player, "Achievement unlocked: First Clear");
            assertSaid(player, "Achievement unlocked: Deathless Run");
            assertSaid(player, "Run Summary [NORMAL]");
        }
        // Bob's full inventory makes his Epic loot drop at his feet.
        assertTrue(dropped(world).stream().anyMatch(lore -> lore.contains("Rarity: EPIC")), "bob's loot drops at his feet");
        assertSaid(alice, String.format("Damage: %.1f | Healing: 4.0 | Deaths: 0", dealt));
        // Solo Champion is not given to a two-player party.
        assertFalse(alice.getMessages().contains("Achievement unlocked: Solo Champion"));

        // 160 ticks after the kill the run is closed and Alice is back in the main world.
        server.tick(160);
        assertEquals("world", alice.getWorld().getName());
        run("alice /dungeon leaderboard NORMAL");
        // The leaderboard is read asynchronously, and the extra tick delivers its reply.
        server.awaitAsync();
        server.tick(1);
        assertSaid(alice, "#1 party ");
    }

    @Test
    void theShopSellsForTokensAndRefusesWhenShort() {
        Player alice = server.join("alice");
        // Slot 10 costs 120, and a player with no tokens is refused with both numbers.
        run("alice /dungeon shop", "slot alice 10");
        assertSaid(alice, "Not enough tokens. Required: 120, current: 0");

        World world = startRun("NORMAL", alice);
        // Clearing a run earns at least 120 tokens but, after one purchase, not the 520 that slot
        // 16 costs.
        boss(world).damage(100000, alice);
        server.awaitAsync();
        run("alice /dungeon shop", "slot alice 10");
        assertSaid(alice, "Purchased item for 120 tokens.");
        fillInventory(alice);
        // The second purchase still goes through with a full inventory; the item is dropped rather
        // than lost.
        run("slot alice 10");
        assertTrue(dropped(world).stream().anyMatch(lore -> lore.contains("Purchased from Dungeon Shop")), "a full inventory drops the purchase");
        run("slot alice 16");
        assertSaid(alice, "Not enough tokens. Required: 520");
    }

    @Test
    void weeklyRewardsPayTheBestLegendaryParties() {
        Player alice = server.join("alice");
        World world = startRun("LEGENDARY", alice);
        boss(world).damage(100000, alice);
        server.awaitAsync();
        // Sent from the console, with no player name, to trigger the weekly payout.
        run("/dungeon weekly");
        server.awaitAsync();
        server.tick(1);
        // A single LEGENDARY clear ranks first and earns the 500-token reward.
        assertSaid(alice, "Weekly ranking reward: +500 Dungeon Tokens.");
    }

    @Test
    void stoppingTheServerForceClosesAnOpenRun() throws SQLException {
        World world = startRun("NORMAL", server.join("alice"));
        // Stopping with a run open unloads the instance world and deletes its folder, leaving only
        // the main world.
        server.stop();
        assertEquals(List.of("world"), Bukkit.getWorlds().stream().map(World::getName).toList());
        assertFalse(new File(folder.toFile(), world.getName()).exists());
        File database = new File(plugin.getDataFolder(), "mythicdungeons.db");
        // Reads the plug-in's SQLite file directly: the single dungeon row must be marked
        // FORCED_CLOSED.
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + database);
             ResultSet row = connection.createStatement().executeQuery("SELECT status FROM dungeons")) {
            assertTrue(row.next());
            assertEquals("FORCED_CLOSED", row.getString(1));
        }
    }
}
