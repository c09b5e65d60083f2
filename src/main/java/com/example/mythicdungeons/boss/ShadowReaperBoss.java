/*
 * Shadow Reaper boss. On its step cooldown it teleports beside a random player in the boss room
 * and hits that player, harder in later phases. From phase 2 it blinds everyone in the room for
 * longer each phase. Both abilities use one list of players gathered at the start of each run.
 */
package com.example.mythicdungeons.boss;

import com.example.mythicdungeons.instance.DungeonInstance;
import com.example.mythicdungeons.instance.InstanceManager;
import com.example.mythicdungeons.loot.LootManager;
import com.example.mythicdungeons.party.PartySystem;
import com.example.mythicdungeons.scale.DifficultyScaler;

import java.util.List;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class ShadowReaperBoss extends CustomBoss {
    private final int stepCooldown;
    private final int darknessCooldown;
    private final int darknessSeconds;
    private final double stepDamage;

    public ShadowReaperBoss(JavaPlugin plugin, DungeonInstance instance, ConfigurationSection bossConfig,
                            DifficultyScaler difficultyScaler, LootManager lootManager, PartySystem partySystem,
                            InstanceManager instanceManager) {
        super(plugin, instance, BossType.SHADOW_REAPER, bossConfig, difficultyScaler, lootManager, partySystem, instanceManager);
        stepCooldown = bossConfig.getInt("shadowStep.cooldown", 9);
        stepDamage = bossConfig.getDouble("shadowStep.damage", 1.2);
        darknessCooldown = bossConfig.getInt("darkness.cooldown", 20);
        darknessSeconds = bossConfig.getInt("darkness.seconds", 4);
    }

    @Override
    protected void runBehaviour() {
        List<Player> players = getPlayersInRadius(instance.getBossLocation(), BOSS_ROOM_REACH);
        // Because && short-circuits, the step cooldown is consulted only when someone is in range.
        if (!players.isEmpty() && cooldownReady("step", stepCooldown)) {
            // Math.random() is below 1, so the index lies in 0 to size - 1; with 3 players a roll
            // of 0.7 picks index 2.
            Player target = players.get((int) (Math.random() * players.size()));
            entity.teleport(target.getLocation().clone().add(1, 0, 0));
            // Damage rises 25% per phase: at phase 3 with the default 1.2 it is 1.2 × 1.5 = 1.8 ×
            // scaledDamage.
            target.damage(scaledDamage * stepDamage * (1 + 0.25 * (phase - 1)), entity);
        }
        if (phase >= 2 && cooldownReady("dark", darknessCooldown)) {
            // Blindness lasts darknessSeconds × 20 × (phase - 1) ticks: 80 at phase 2 with the
            // default 4, and 160 at phase 3.
            players.forEach(p -> p.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, darknessSeconds * 20 * (phase - 1), 0)));
        }
    }
}
