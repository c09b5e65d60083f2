/*
 * Checks boss behaviour by driving a started run through console lines: the run boss's health
 * against bosses.yml, that every boss type's abilities reach a nearby party member but not one
 * left in the start room, the Storm Herald's reflect and the Nature Guardian's thorns, and the
 * enrage bonus. spawnOnly swaps the run's boss for a chosen type, so each case can target one
 * boss.
 */
package com.example.mythicdungeons;

import com.example.mythicdungeons.boss.BossType;

import java.io.File;

import net.kyori.adventure.text.TextComponent;

import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.metadata.FixedMetadataValue;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BossTest extends PluginTest {

    // Removes the run's own (randomly chosen) boss and spawns the given one in the boss room.
    private LivingEntity spawnOnly(World world, Player admin, BossType type) {
        // The old boss must go first, because boss(world) returns the first entity tagged md_boss
        // and could otherwise find the wrong one.
        boss(world).remove();
        // testboss needs operator rights, so the admin is made an operator first.
        run("op " + admin.getName(), admin.getName() + " /dungeon testboss " + type.name());
        return boss(world);
    }

    @Test
    void theRunsBossHasTheScaledHealthAndItsName() {
        Player alice = server.join("alice");
        World world = startRun("NORMAL", alice, server.join("bob"));
        LivingEntity boss = boss(world);
        // The boss's md_boss_type value names its section in bosses.yml.
        String type = boss.getMetadata("md_boss_type").get(0).asString();
        ConfigurationSection section = YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), "bosses.yml"))
                .getConfigurationSection("bosses." + type);
        // Two players on NORMAL give 1.5 times base health, matching RulesTest, where 1000 health
        // becomes 2000 with three members, i.e. +0.5 per extra member.
        assertEquals(section.getDouble("baseHealth") * 1.5, boss.getHealth(), 1e-6);
        assertTrue(((TextComponent) boss.customName()).content().contains(section.getString("name")));
    }

    @ParameterizedTest
    @EnumSource(BossType.class)
    void everyBossesAbilitiesHurtThePartyInsideItsRoomOnly(BossType type) {
        Player alice = server.join("alice");
        Player bob = server.join("bob");
        World world = startRun("NORMAL", alice, bob);
        LivingEntity boss = spawnOnly(world, alice, type);
        // Alice stands two blocks from the boss, while Bob stays at the start room spawn.
        run("move alice " + (boss.getLocation().getX() + 2) + " 65 0.5");
        // The boss's health is halved before ticking; the Nature Guardian's roots, for one, only
        // fire once its phase is 2 or more.
        boss.setHealth(boss.getHealth() / 2);
        server.tick(40);
        assertTrue(alice.getHealth() < 20.0, type + " did not hurt the party");
        // Bob keeping full health and no potion effects shows the abilities stop short of the
        // start room.
        assertEquals(20.0, bob.getHealth(), type + " hurt bob in the start room");
        assertTrue(bob.getActivePotionEffects().isEmpty(), type + " reached bob in the start room");
    }

    @Test
    void theShieldReflectsAShareAndThornsHurtTheAttacker() {
        Player alice = server.join("alice");
        World world = startRun("NORMAL", alice);
        LivingEntity herald = spawnOnly(world, alice, BossType.STORM_HERALD);
        herald.setHealth(herald.getHealth() / 2);
        // Waits up to 20 × 20 = 400 ticks for the md_reflect tag, stopping as soon as it appears.
        for (int i = 0; i < 20 && !herald.hasMetadata("md_reflect"); i++) {
            server.tick(20);
        }
        // Alice is healed to full so any loss after the blaze's hit comes from the reflected
        // share.
        run("heal alice 20", "attack alice blaze 10");
        assertSaid(alice, "Electric Shield reflected");
        assertTrue(alice.getHealth() < 20.0);

        LivingEntity guardian = spawnOnly(world, alice, BossType.NATURE_GUARDIAN);
        run("heal alice 20");
        double before = alice.getHealth();
        // Alice is passed as the attacker, so the thorns damage stored in md_thorns_damage lands
        // on her.
        guardian.damage(1, alice);
        assertEquals(before - guardian.getMetadata("md_thorns_damage").get(0).asDouble(), alice.getHealth(), 1e-6);
    }

    @Test
    void anEnragedBossDealsHalfAsMuchAgain() {
        Player alice = server.join("alice");
        LivingEntity boss = boss(startRun("NORMAL", alice));
        // A normal 4-damage hit takes Alice from 20 to 16; once enraged, the same hit deals 6 (4 ×
        // 1.5), leaving 10.
        alice.damage(4, boss);
        assertEquals(16.0, alice.getHealth(), 1e-6);
        boss.setMetadata("md_enraged", new FixedMetadataValue(plugin, true));
        alice.damage(4, boss);
        assertEquals(10.0, alice.getHealth(), 1e-6);
    }
}
