/*
 * Frost Queen boss. When the nova cooldown is ready, it damages and slows each player within a
 * radius of the boss. From phase 2, a blizzard on its own cooldown hits everyone within the boss
 * room's reach for a quarter of the nova damage. Both attacks go through chill, so damage follows
 * the inherited scaledDamage and slowness strength follows phase.
 */
package com.example.mythicdungeons.boss;

import com.example.mythicdungeons.instance.DungeonInstance;
import com.example.mythicdungeons.instance.InstanceManager;
import com.example.mythicdungeons.loot.LootManager;
import com.example.mythicdungeons.party.PartySystem;
import com.example.mythicdungeons.scale.DifficultyScaler;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class FrostQueenBoss extends CustomBoss {
    private final int novaCooldown;
    private final int slowSeconds;
    private final int blizzardCooldown;
    private final double novaRadius;
    private final double novaDamage;

    public FrostQueenBoss(JavaPlugin plugin, DungeonInstance instance, ConfigurationSection bossConfig,
                          DifficultyScaler difficultyScaler, LootManager lootManager, PartySystem partySystem,
                          InstanceManager instanceManager) {
        super(plugin, instance, BossType.FROST_QUEEN, bossConfig, difficultyScaler, lootManager, partySystem, instanceManager);
        novaCooldown = bossConfig.getInt("frostNova.cooldown", 10);
        novaRadius = bossConfig.getDouble("frostNova.radius", 6.0);
        novaDamage = bossConfig.getDouble("frostNova.damage", 0.8);
        slowSeconds = bossConfig.getInt("slowSeconds", 4);
        blizzardCooldown = bossConfig.getInt("blizzard.cooldown", 16);
    }

    @Override
    protected void runBehaviour() {
        // The nova grows one block per phase past the first: with the default 6.0 it is 6 at phase
        // 1 and 8 at phase 3.
        double radius = novaRadius + phase - 1;
        if (cooldownReady("nova", novaCooldown)) {
            getPlayersInRadius(entity.getLocation(), radius).forEach(p -> chill(p, novaDamage));
        }
        if (phase >= 2 && cooldownReady("blizzard", blizzardCooldown)) {
            getPlayersInRadius(instance.getBossLocation(), BOSS_ROOM_REACH).forEach(p -> chill(p, novaDamage / 4));
        }
    }

    private void chill(Player player, double damage) {
        player.damage(scaledDamage * damage, entity);
        player.addPotionEffect(new PotionEffect(PotionEffectType.SLOW, slowSeconds * 20, phase - 1));
    }
}
