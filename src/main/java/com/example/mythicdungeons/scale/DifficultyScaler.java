/*
 * Scales base boss health, damage and ability cooldowns by party size, dungeon tier and hard mode,
 * using factors read from the plugin config. The constructor loads the factors once, and later
 * config changes take effect only after reloadConfig is called again. Health and damage share one
 * formula and differ only in the factors they pass.
 */
package com.example.mythicdungeons.scale;

import com.example.mythicdungeons.dungeon.DungeonTier;

import org.bukkit.plugin.java.JavaPlugin;

public class DifficultyScaler {
    private final JavaPlugin plugin;

    private double healthPerExtraMember;
    private double damagePerExtraMember;
    private double healthPerTier;
    private double damagePerTier;
    private double hardModeMultiplier;
    private double cooldownReductionPerTier;
    private int minCooldownTicks;

    public DifficultyScaler(JavaPlugin plugin) {
        this.plugin = plugin;
        reloadConfig();
    }

    public void reloadConfig() {
        this.healthPerExtraMember = plugin.getConfig().getDouble("scaling.healthPerExtraMember", 0.5);
        this.damagePerExtraMember = plugin.getConfig().getDouble("scaling.damagePerExtraMember", 0.15);
        this.healthPerTier = plugin.getConfig().getDouble("scaling.healthPerTier", 0.75);
        this.damagePerTier = plugin.getConfig().getDouble("scaling.damagePerTier", 0.25);
        // Clamped so hard mode never lowers values: a configured 0.8 becomes 1.0.
        this.hardModeMultiplier = Math.max(1.0, plugin.getConfig().getDouble("scaling.hardModeMultiplier", 1.5));
        this.cooldownReductionPerTier = plugin.getConfig().getDouble("scaling.cooldownReductionPerTier", 0.1);
        // Floored at 1 so adjustCooldownTicks never returns zero or less.
        this.minCooldownTicks = Math.max(1, plugin.getConfig().getInt("scaling.minCooldownTicks", 40));
    }

    public double calculateBossHealth(double baseHealth, int partySize, DungeonTier tier, boolean hardMode) {
        return scale(baseHealth, partySize, tier, hardMode, healthPerExtraMember, healthPerTier);
    }

    public double calculateDamage(double baseDamage, int partySize, DungeonTier tier, boolean hardMode) {
        return scale(baseDamage, partySize, tier, hardMode, damagePerExtraMember, damagePerTier);
    }

    public int adjustCooldownTicks(int ticks, DungeonTier tier) {
        // Each tier above NORMAL removes a share, floored at zero. With the default 0.1, LEGENDARY
        // gives 1 - 0.1 * 3 = 0.7, so 200 ticks become 140, while 50 ticks become 35 and are
        // raised to the default floor of 40.
        double factor = Math.max(0.0, 1.0 - cooldownReductionPerTier * (tier.getLevel() - 1));
        return Math.max(minCooldownTicks, (int) Math.round(ticks * factor));
    }

    // Each member beyond the first and each tier above NORMAL add their share; hard mode multiplies the result.
    private double scale(double base, int partySize, DungeonTier tier, boolean hardMode, double perMember, double perTier) {
        // Party sizes below 1 count as 1. With the defaults, boss health from base 100 for a party
        // of 3 at HEROIC is 100 * (1 + 0.5 * 2) * (1 + 0.75 * 1) = 350, or 525 in hard mode.
        double value = base * (1.0 + perMember * (Math.max(1, partySize) - 1)) * (1.0 + perTier * (tier.getLevel() - 1));
        return hardMode ? value * hardModeMultiplier : value;
    }
}
