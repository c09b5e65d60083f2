/*
 * Storm Herald boss. On its bolt cooldown it picks a random player in the boss room, shows a
 * lightning strike at their feet and damages everyone within a radius of that spot that grows with
 * phase. From phase 2 it raises an electric shield by tagging itself with reflect metadata plus
 * the reflect fraction. A delayed task removes both tags after shieldSeconds.
 */
package com.example.mythicdungeons.boss;

import com.example.mythicdungeons.instance.DungeonInstance;
import com.example.mythicdungeons.instance.InstanceManager;
import com.example.mythicdungeons.loot.LootManager;
import com.example.mythicdungeons.party.PartySystem;
import com.example.mythicdungeons.scale.DifficultyScaler;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.plugin.java.JavaPlugin;

public class StormHeraldBoss extends CustomBoss {
    private final int boltCooldown;
    private final int shieldCooldown;
    private final int shieldSeconds;
    private final double boltRadius;
    private final double boltDamage;
    private final double shieldPercent;

    public StormHeraldBoss(JavaPlugin plugin, DungeonInstance instance, ConfigurationSection bossConfig,
                           DifficultyScaler difficultyScaler, LootManager lootManager, PartySystem partySystem,
                           InstanceManager instanceManager) {
        super(plugin, instance, BossType.STORM_HERALD, bossConfig, difficultyScaler, lootManager, partySystem, instanceManager);
        boltCooldown = bossConfig.getInt("lightning.cooldown", 7);
        boltRadius = bossConfig.getDouble("lightning.radius", 3.0);
        boltDamage = bossConfig.getDouble("lightning.damage", 1.0);
        shieldCooldown = bossConfig.getInt("electricShield.cooldown", 20);
        shieldPercent = bossConfig.getDouble("electricShield.percent", 0.3);
        shieldSeconds = bossConfig.getInt("electricShield.seconds", 5);
    }

    @Override
    protected void runBehaviour() {
        List<Player> players = getPlayersInRadius(instance.getBossLocation(), BOSS_ROOM_REACH);
        if (!players.isEmpty() && cooldownReady("bolt", boltCooldown)) {
            Location spot = players.get((int) (Math.random() * players.size())).getLocation();
            // strikeLightningEffect is visual only, so the damage comes from the next line; with
            // the defaults the radius is 3.0 at phase 1 and 4.0 at phase 2.
            spot.getWorld().strikeLightningEffect(spot);
            damagePlayersInRadius(spot, boltRadius + phase - 1, scaledDamage * boltDamage);
        }
        // While the reflect tag is present, the && stops before cooldownReady, so no new shield
        // starts until the running one is removed.
        if (phase >= 2 && !entity.hasMetadata("md_reflect") && cooldownReady("shield", shieldCooldown)) {
            entity.setMetadata("md_reflect", new FixedMetadataValue(plugin, true));
            entity.setMetadata("md_reflect_percent", new FixedMetadataValue(plugin, shieldPercent));
            // The delay is shieldSeconds × 20L ticks, 100 with the default 5; the long literal
            // matches runTaskLater's delay type.
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                entity.removeMetadata("md_reflect", plugin);
                entity.removeMetadata("md_reflect_percent", plugin);
            }, shieldSeconds * 20L);
        }
    }
}
