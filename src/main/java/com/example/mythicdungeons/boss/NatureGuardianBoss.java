/*
 * Defines the nature-themed boss: it reads its ability settings once from its config section,
 * falling back to built-in defaults, and otherwise relies on CustomBoss for spawning, phases,
 * cooldowns, scaled damage and area targeting. After a successful spawn it tags the entity with
 * thorns metadata carrying the configured damage. On each behaviour pass it heals itself by a
 * share of max health that grows with the phase. From phase 2 it also roots players within a
 * radius, damaging and slowing them. The behaviour uses entity, so it only works after spawn has
 * succeeded.
 */
package com.example.mythicdungeons.boss;

import com.example.mythicdungeons.instance.DungeonInstance;
import com.example.mythicdungeons.instance.InstanceManager;
import com.example.mythicdungeons.loot.LootManager;
import com.example.mythicdungeons.party.PartySystem;
import com.example.mythicdungeons.scale.DifficultyScaler;

import org.bukkit.attribute.Attribute;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.EntityType;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class NatureGuardianBoss extends CustomBoss {
    private final int healCooldown;
    private final int rootsCooldown;
    private final int rootsSlowSeconds;
    private final double thornsDamage;
    private final double healShare;
    private final double rootsRadius;
    private final double rootsDamage;

    public NatureGuardianBoss(JavaPlugin plugin, DungeonInstance instance, ConfigurationSection bossConfig,
                              DifficultyScaler difficultyScaler, LootManager lootManager, PartySystem partySystem,
                              InstanceManager instanceManager) {
        super(plugin, instance, BossType.NATURE_GUARDIAN, bossConfig, difficultyScaler, lootManager, partySystem, instanceManager);
        // Each setting is read only here, so a missing key takes the default written beside it and
        // later config edits do not reach an existing boss.
        thornsDamage = bossConfig.getDouble("thorns.damage", 3.0);
        healCooldown = bossConfig.getInt("regrowth.cooldown", 15);
        healShare = bossConfig.getDouble("regrowth.share", 0.05);
        rootsCooldown = bossConfig.getInt("roots.cooldown", 12);
        rootsRadius = bossConfig.getDouble("roots.radius", 5.0);
        rootsDamage = bossConfig.getDouble("roots.damage", 0.6);
        rootsSlowSeconds = bossConfig.getInt("roots.slowSeconds", 3);
    }

    @Override
    public boolean spawn(EntityType entityType) {
        if (!super.spawn(entityType)) {
            return false;
        }
        // The tags are set only once the base spawn has reported success; on failure nothing is
        // added and false is passed on.
        entity.setMetadata("md_thorns", new FixedMetadataValue(plugin, true));
        entity.setMetadata("md_thorns_damage", new FixedMetadataValue(plugin, thornsDamage));
        return true;
    }

    @Override
    protected void runBehaviour() {
        // Heal and roots pass separate keys, each with its own cooldown value.
        if (cooldownReady("heal", healCooldown)) {
            double max = entity.getAttribute(Attribute.GENERIC_MAX_HEALTH).getValue();
            // Healing grows with phase and is capped at max health: with max 1000, share 0.05 and
            // phase 2, the boss gains 100, so 950 becomes 1000 rather than 1050.
            entity.setHealth(Math.min(max, entity.getHealth() + max * healShare * phase));
        }
        // Roots are skipped entirely in phase 1.
        if (phase >= 2 && cooldownReady("roots", rootsCooldown)) {
            // Roots hit for a fraction of the boss's scaled damage: a scaledDamage of 10 with the
            // default 0.6 deals 6 to each player in the radius.
            damagePlayersInRadius(entity.getLocation(), rootsRadius, scaledDamage * rootsDamage);
            // The duration converts seconds to ticks (3 s gives 60 ticks), and the amplifier
            // equals the phase, so phase 2 applies Slowness III.
            getPlayersInRadius(entity.getLocation(), rootsRadius)
                    .forEach(p -> p.addPotionEffect(new PotionEffect(PotionEffectType.SLOW, rootsSlowSeconds * 20, phase)));
        }
    }
}
