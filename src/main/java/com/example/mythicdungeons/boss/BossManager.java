/*
 * Loads boss definitions from bosses.yml, picks a boss type for a dungeon instance, builds the
 * matching CustomBoss subclass and spawns it as a resolved entity type, then tracks it by the
 * spawned entity's UUID. Death events take the boss out of tracking and let it finish its death
 * handling. Damage events apply reflect and thorns damage to attacking players, driven by metadata
 * on the hit entity. Spawning depends on the loaded config, since a missing config makes every
 * boss section lookup return null. clearBosses stops and removes every tracked boss.
 */
package com.example.mythicdungeons.boss;

import com.example.mythicdungeons.dungeon.DungeonTier;
import com.example.mythicdungeons.instance.DungeonInstance;
import com.example.mythicdungeons.instance.InstanceManager;
import com.example.mythicdungeons.loot.LootManager;
import com.example.mythicdungeons.party.PartySystem;
import com.example.mythicdungeons.scale.DifficultyScaler;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.plugin.java.JavaPlugin;

public class BossManager {

    private final JavaPlugin plugin;
    private final DifficultyScaler difficultyScaler;
    private final LootManager lootManager;
    private final PartySystem partySystem;
    private final InstanceManager instanceManager;
    /**
     * Keyed by the spawned entity's UUID; an entry is added only after spawn and start succeed and
     * is removed on death or by clearBosses.
     */
    private final Map<UUID, CustomBoss> activeBosses;

    /**
     * Null only if the first load failed; if a later reload throws, the assignment is skipped and
     * the previous config stays in use.
     */
    private FileConfiguration bossesConfig;

    public BossManager(JavaPlugin plugin, DifficultyScaler difficultyScaler, LootManager lootManager, PartySystem partySystem, InstanceManager instanceManager) {
        this.plugin = plugin;
        this.difficultyScaler = difficultyScaler;
        this.lootManager = lootManager;
        this.partySystem = partySystem;
        this.instanceManager = instanceManager;
        this.activeBosses = new HashMap<>();
        // Loads the config here so boss sections are available before the first spawn.
        reload();
    }

    public void reload() {
        try {
            File bossesFile = new File(plugin.getDataFolder(), "bosses.yml");
            if (!bossesFile.exists()) {
                // Copies the bundled default only when no file exists, so a server's edited copy
                // is kept.
                plugin.saveResource("bosses.yml", false);
            }
            this.bossesConfig = YamlConfiguration.loadConfiguration(bossesFile);
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to load bosses.yml", e);
        }
    }

    /**
     * Returns null when the config section is missing, construction yields null or the spawn
     * fails; in those cases nothing is tracked.
     */
    public CustomBoss spawnBossForInstance(DungeonInstance instance) {
        BossType bossType = selectBossForTier(instance.getTier());
        ConfigurationSection section = getBossSection(bossType);
        if (section == null) {
            plugin.getLogger().warning("Missing boss config for " + bossType.name());
            return null;
        }

        CustomBoss boss = createBoss(bossType, instance, section);
        if (boss == null) {
            return null;
        }

        // Reads the optional entityType key and defaults to the built-in type's name, which
        // resolveEntityType then validates.
        String preferredType = section.getString("entityType", defaultEntityType(bossType).name());
        EntityType entityType = resolveEntityType(preferredType, bossType);
        if (!boss.spawn(entityType)) {
            return null;
        }

        boss.start();
        // Registering under the entity UUID is what lets handleEntityDeath and getBossByEntity
        // find this boss later.
        activeBosses.put(boss.getEntity().getUniqueId(), boss);
        return boss;
    }

    /**
     * Follows the same steps as spawnBossForInstance, but with a caller-chosen type and the
     * instance the player is currently in; any failed step returns false.
     */
    public boolean spawnTestBoss(Player player, BossType bossType) {
        if (player == null) {
            return false;
        }

        DungeonInstance instance = instanceManager.getInstanceByPlayer(player.getUniqueId());
        if (instance == null) {
            return false;
        }

        ConfigurationSection section = getBossSection(bossType);
        if (section == null) {
            return false;
        }

        CustomBoss boss = createBoss(bossType, instance, section);
        if (boss == null) {
            return false;
        }

        String preferredType = section.getString("entityType", defaultEntityType(bossType).name());
        EntityType entityType = resolveEntityType(preferredType, bossType);
        if (!boss.spawn(entityType)) {
            return false;
        }

        boss.start();
        activeBosses.put(boss.getEntity().getUniqueId(), boss);
        return true;
    }

    private CustomBoss createBoss(BossType bossType, DungeonInstance instance, ConfigurationSection section) {
        return switch (bossType) {
            case INFERNAL_TITAN -> new InfernalTitanBoss(plugin, instance, section, difficultyScaler, lootManager, partySystem, instanceManager);
            case FROST_QUEEN -> new FrostQueenBoss(plugin, instance, section, difficultyScaler, lootManager, partySystem, instanceManager);
            case SHADOW_REAPER -> new ShadowReaperBoss(plugin, instance, section, difficultyScaler, lootManager, partySystem, instanceManager);
            case STORM_HERALD -> new StormHeraldBoss(plugin, instance, section, difficultyScaler, lootManager, partySystem, instanceManager);
            case NATURE_GUARDIAN -> new NatureGuardianBoss(plugin, instance, section, difficultyScaler, lootManager, partySystem, instanceManager);
        };
    }

    public void handleEntityDeath(EntityDeathEvent event) {
        Entity entity = event.getEntity();
        // Removing before handling means a repeated death event for the same entity finds nothing
        // and does no work twice.
        CustomBoss boss = activeBosses.remove(entity.getUniqueId());
        if (boss == null) {
            return;
        }
        // Death handling runs before stop, while the boss is still in its running state.
        boss.handleDeathIfNeeded();
        boss.stop();
    }

    public void handleDamageReflection(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof LivingEntity target)) {
            return;
        }
        // Only hits whose damager is the player entity itself count; damage from other sources
        // skips both effects.
        if (!(event.getDamager() instanceof Player attacker)) {
            return;
        }

        if (target.hasMetadata("md_reflect")) {
            double reflectPercent = 0.2;
            if (target.hasMetadata("md_reflect_percent")) {
                // Uses the first metadata value; without one the rate is 0.2, so a 12.0 hit
                // reflects 2.4, while a 3.0 hit gives 0.6 and is raised to the 1.0 minimum.
                reflectPercent = target.getMetadata("md_reflect_percent").get(0).asDouble();
            }
            double reflected = Math.max(1.0, event.getFinalDamage() * reflectPercent);
            attacker.damage(reflected, target);
            attacker.sendMessage("Electric Shield reflected " + String.format("%.1f", reflected) + " damage.");
        }

        // Checked separately from reflect, so one hit can trigger both effects; thorns is a flat
        // amount, 3.0 unless md_thorns_damage overrides it.
        if (target.hasMetadata("md_thorns")) {
            double thornsDamage = 3.0;
            if (target.hasMetadata("md_thorns_damage")) {
                thornsDamage = target.getMetadata("md_thorns_damage").get(0).asDouble();
            }
            attacker.damage(thornsDamage, target);
        }
    }

    public CustomBoss getBossByEntity(UUID uuid) {
        return activeBosses.get(uuid);
    }

    public List<CustomBoss> getActiveBosses() {
        // Returns a copy so callers can iterate while bosses are added or removed.
        return new ArrayList<>(activeBosses.values());
    }

    public void clearBosses() {
        // Iterates a snapshot, then clears the map once all bosses are stopped.
        for (CustomBoss boss : getActiveBosses()) {
            boss.stop();
            // Only removes an entity that still exists and is alive.
            if (boss.getEntity() != null && !boss.getEntity().isDead()) {
                boss.getEntity().remove();
            }
        }
        activeBosses.clear();
    }

    private BossType selectBossForTier(DungeonTier tier) {
        BossType[] values = BossType.values();
        // With five types and tier level 7, index is (7 - 1) % 5 = 1 and a random offset of 3
        // picks (1 + 3) % 5 = 4; because the offset covers the whole array, any type can come up
        // for any tier.
        int index = (tier.getLevel() - 1) % values.length;
        int randomOffset = (int) (Math.random() * values.length);
        return values[(index + randomOffset) % values.length];
    }

    private ConfigurationSection getBossSection(BossType bossType) {
        if (bossesConfig == null) {
            return null;
        }
        // Sections are looked up by the enum constant name, such as bosses.FROST_QUEEN.
        return bossesConfig.getConfigurationSection("bosses." + bossType.name());
    }

    private EntityType defaultEntityType(BossType bossType) {
        return switch (bossType) {
            case INFERNAL_TITAN -> EntityType.WITHER_SKELETON;
            case FROST_QUEEN -> EntityType.STRAY;
            case SHADOW_REAPER -> EntityType.EVOKER;
            case STORM_HERALD -> EntityType.BLAZE;
            case NATURE_GUARDIAN -> EntityType.IRON_GOLEM;
        };
    }

    /**
     * A null or blank value uses the default; otherwise the value is trimmed and upper-cased with
     * Locale.ROOT, so " blaze " becomes BLAZE. UNKNOWN also maps to the default, and a name with
     * no matching constant logs a warning before using the default.
     */
    private EntityType resolveEntityType(String configuredType, BossType bossType) {
        EntityType fallback = defaultEntityType(bossType);
        if (configuredType == null || configuredType.isBlank()) {
            return fallback;
        }

        try {
            EntityType parsed = EntityType.valueOf(configuredType.trim().toUpperCase(Locale.ROOT));
            return parsed == EntityType.UNKNOWN ? fallback : parsed;
        } catch (IllegalArgumentException ex) {
            plugin.getLogger().warning("Invalid boss entity type '" + configuredType + "' for " + bossType.name() + ". Using fallback " + fallback.name() + ".");
            return fallback;
        }
    }
}
