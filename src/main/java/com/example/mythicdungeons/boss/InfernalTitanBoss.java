/*
 * Infernal Titan boss. On the ring cooldown it draws a flame circle, then damages and ignites
 * players within a radius that grows with phase. From phase 2, a magma slam on its own cooldown
 * hits players within the base ring radius and knocks them back. Both attacks centre on the boss's
 * current position.
 */
package com.example.mythicdungeons.boss;

import com.example.mythicdungeons.instance.DungeonInstance;
import com.example.mythicdungeons.instance.InstanceManager;
import com.example.mythicdungeons.loot.LootManager;
import com.example.mythicdungeons.party.PartySystem;
import com.example.mythicdungeons.scale.DifficultyScaler;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.plugin.java.JavaPlugin;

public class InfernalTitanBoss extends CustomBoss {
    private final int ringCooldown;
    private final int fireSeconds;
    private final int slamCooldown;
    private final double ringRadius;
    private final double ringDamage;

    public InfernalTitanBoss(JavaPlugin plugin, DungeonInstance instance, ConfigurationSection bossConfig,
                             DifficultyScaler difficultyScaler, LootManager lootManager, PartySystem partySystem,
                             InstanceManager instanceManager) {
        super(plugin, instance, BossType.INFERNAL_TITAN, bossConfig, difficultyScaler, lootManager, partySystem, instanceManager);
        ringCooldown = bossConfig.getInt("flameRing.cooldown", 8);
        ringRadius = bossConfig.getDouble("flameRing.radius", 5.0);
        ringDamage = bossConfig.getDouble("flameRing.damage", 0.8);
        fireSeconds = bossConfig.getInt("flameRing.fireSeconds", 4);
        slamCooldown = bossConfig.getInt("magmaSlam.cooldown", 14);
    }

    @Override
    protected void runBehaviour() {
        Location center = entity.getLocation();
        // The default 5.0 gives a radius of 5 at phase 1 and 7 at phase 3, and the circle is drawn
        // with 16 points per phase.
        double radius = ringRadius + phase - 1;
        if (cooldownReady("ring", ringCooldown)) {
            spawnCircle(center, Particle.FLAME, radius, 16 * phase);
            damagePlayersInRadius(center, radius, scaledDamage * ringDamage);
            // Fire lasts fireSeconds in ticks, which is 80 with the default of 4.
            getPlayersInRadius(center, radius).forEach(p -> p.setFireTicks(fireSeconds * 20));
        }
        if (phase >= 2 && cooldownReady("slam", slamCooldown)) {
            // The slam keeps the base radius but multiplies damage by phase: at phase 2 with the
            // default 0.8 it deals 1.6 × scaledDamage.
            damagePlayersInRadius(center, ringRadius, scaledDamage * ringDamage * phase);
            pushPlayers(center, ringRadius, 1.5);
        }
    }
}
