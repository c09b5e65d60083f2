/*
 * Checks combat rules through console lines: a lethal hit kills outside a run but downs inside
 * one, downed players cannot move and can only be revived from close by, an unrevived player
 * respawns in the start room with the death counted, the party HP bar lists every member, and
 * quitting hands over leadership until the last player out removes the instance world.
 */
package com.example.mythicdungeons;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CombatTest extends PluginTest {

    @Test
    void aLethalHitDownsInsideARunAndKillsOutside() {
        Player alice = server.join("alice");
        // Outside a run the 25-damage hit kills Alice, and she comes back at the main world's
        // spawn.
        run("move alice 10 65 10", "damage alice 25");
        assertEquals(new Location(Bukkit.getWorlds().get(0), 0.5, 65, 0.5), alice.getLocation());

        World world = startRun("NORMAL", alice);
        // Inside a run the same hit downs her instead, and she stays in the instance world.
        run("damage alice 25");
        assertSaid(alice, "You are downed.");
        assertEquals(world, alice.getWorld());
        double health = alice.getHealth();
        // A downed player takes no further damage, so her health is unchanged.
        run("damage alice 5");
        assertEquals(health, alice.getHealth());
    }

    @Test
    void aDownedPlayerCannotWalkAndIsRevivedOnlyFromNearby() {
        Player alice = server.join("alice");
        Player bob = server.join("bob");
        startRun("NORMAL", alice, bob);
        // Alice is downed at x 0.5 and the move to x 3 is ignored; Bob at x 4.5 is 4 blocks away
        // and his revive fails.
        run("damage alice 25", "move alice 3 65 0.5", "move bob 4.5 65 0.5", "bob /party revive alice");
        assertEquals(0.5, alice.getLocation().getX());
        assertSaid(bob, "Could not revive alice");

        // At x 2 Bob is 1.5 blocks from Alice and the revive succeeds.
        run("move bob 2 65 0.5", "bob /party revive alice");
        assertSaid(alice, "You were revived by bob.");
        // A revived player comes back with 8 health and without the slowness of the downed state.
        assertEquals(8.0, alice.getHealth());
        assertFalse(alice.hasPotionEffect(PotionEffectType.SLOW));
    }

    @Test
    void anUnrevivedPlayerDiesRespawnsAtTheStartRoomAndTheDeathCounts() throws InterruptedException {
        // A 5-second revive window keeps the real-time wait below short.
        configure("reviveTimeSeconds", 5);
        Player alice = server.join("alice");
        World world = startRun("NORMAL", alice);
        run("move alice 5 65 0.5", "damage alice 25");
        // Sleeps just past the window in wall-clock time, then ticks so scheduled work can run.
        Thread.sleep(5100);
        server.tick(45);
        assertSaid(alice, "You respawned at the start room.");
        assertEquals(new Location(world, 0.5, 65, 0.5), alice.getLocation());
        assertTrue(alice.hasPotionEffect(PotionEffectType.DAMAGE_RESISTANCE) && alice.hasPotionEffect(PotionEffectType.REGENERATION));
        assertEquals(20, alice.getFoodLevel());

        // Killing the boss ends the run; the summary shows one death, and Deathless Run is
        // withheld.
        boss(world).damage(100000, alice);
        assertSaid(alice, "Deaths: 1");
        assertFalse(alice.getMessages().contains("Achievement unlocked: Deathless Run"));
    }

    @Test
    void thePartyHpBarShowsEveryMembersHealthToAll() {
        Player alice = server.join("alice");
        Player bob = server.join("bob");
        run("alice /party create", "alice /party invite bob", "bob /party accept alice", "damage bob 5");
        server.tick(20);
        for (Player player : new Player[] {alice, bob}) {
            BossBar bar = player.getBossBars().get(0);
            // The bar lists each member's current health; its progress is the party total over the
            // party maximum, (20 + 15) / 40 = 0.875.
            assertEquals("Party HP | alice:20 bob:15", ChatColor.stripColor(((TextComponent) bar.name()).content()));
            assertEquals(0.875f, bar.progress());
        }
    }

    @Test
    void quittingHandsOnTheLeadAndTheLastOneOutAbandonsTheRun() {
        Player alice = server.join("alice");
        Player bob = server.join("bob");
        startRun("NORMAL", alice, bob);
        run("quit alice");
        assertSaid(bob, "You are now the party leader.");
        // Two worlds means the main world plus the instance, which stays while Bob remains; his
        // leaving removes it.
        assertEquals(2, Bukkit.getWorlds().size());
        run("quit bob");
        assertEquals(1, Bukkit.getWorlds().size());
    }
}
