/*
 * Base class for scripted dungeon bosses. spawn places a living entity at the instance's boss
 * location, scales its health and damage from party size, tier and hard mode, tags it with
 * metadata and records it on the instance. start then runs a once-per-second loop. Each tick
 * checks for death, recomputes the health phase, announces enrage after the timer and passes
 * control to the subclass's runBehaviour. Helpers cover cooldowns, party targeting, area damage,
 * knockback and particles, and death handling plays effects, gives loot and completes the instance
 * once.
 */
package com.example.mythicdungeons.boss;

import com.example.mythicdungeons.instance.DungeonInstance;
import com.example.mythicdungeons.instance.InstanceManager;
import com.example.mythicdungeons.loot.LootManager;
import com.example.mythicdungeons.party.Party;
import com.example.mythicdungeons.party.PartySystem;
import com.example.mythicdungeons.scale.DifficultyScaler;
import com.example.mythicdungeons.util.ParticleUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

public abstract class CustomBoss {
    // DungeonGenerator builds the boss room 15 blocks wide around the boss location: its corners lie within this.
    protected static final double BOSS_ROOM_REACH = 10.0;

    protected final JavaPlugin plugin;
    protected final DungeonInstance instance;
    protected final BossType bossType;
    protected final ConfigurationSection bossConfig;
    protected final DifficultyScaler difficultyScaler;
    protected final LootManager lootManager;
    protected final PartySystem partySystem;
    protected final InstanceManager instanceManager;

    protected LivingEntity entity;
    protected double scaledDamage;
    protected int phase;
    protected long spawnedAt;

    /**
     * Maps an ability key to the wall-clock millisecond when it may fire again; an absent key
     * reads as 0, so the first use of any key is ready.
     */
    private final Map<String, Long> cooldowns;
    private BukkitTask aiTask;
    /**
     * Guards handleDeathIfNeeded so loot and instance completion happen at most once for this boss
     * object.
     */
    private boolean deadHandled;

    protected CustomBoss(JavaPlugin plugin, DungeonInstance instance, BossType bossType,
                         ConfigurationSection bossConfig, DifficultyScaler difficultyScaler,
                         LootManager lootManager, PartySystem partySystem,
                         InstanceManager instanceManager) {
        this.plugin = plugin;
        this.instance = instance;
        this.bossType = bossType;
        this.bossConfig = bossConfig;
        this.difficultyScaler = difficultyScaler;
        this.lootManager = lootManager;
        this.partySystem = partySystem;
        this.instanceManager = instanceManager;
        this.cooldowns = new HashMap<>();
        this.phase = 1;
        this.deadHandled = false;
    }

    /**
     * Returns false if the location or world is missing. It also returns false, after removing the
     * spawned entity, when the type is not living or has no max-health attribute. Only a
     * successful spawn writes the boss id and type to the instance.
     */
    public boolean spawn(EntityType entityType) {
        Location location = instance.getBossLocation();
        if (location == null || location.getWorld() == null) {
            return false;
        }

        Party party = partySystem.getPartyById(instance.getPartyId());
        // A missing party or an empty member list is scaled as a solo run, so the scaler never
        // sees a party size of zero.
        int partySize = party == null ? 1 : Math.max(1, party.getMembers().size());

        Entity raw = location.getWorld().spawnEntity(location, entityType);
        if (!(raw instanceof LivingEntity boss)) {
            raw.remove();
            plugin.getLogger().warning("Configured boss entity type is not a living entity: " + entityType.name());
            return false;
        }
        this.entity = boss;

        String name = bossConfig.getString("name", bossType.name());
        double baseHealth = bossConfig.getDouble("baseHealth", 1000);
        double baseDamage = bossConfig.getDouble("baseDamage", 10);

        double scaledHealth = difficultyScaler.calculateBossHealth(baseHealth, partySize, instance.getTier(), instance.isHardMode());
        // Floored at 1 because the same value goes to setHealth below; scaledDamage gets no floor
        // here, but damagePlayersInRadius floors each hit at 1.
        scaledHealth = Math.max(1.0, scaledHealth);
        this.scaledDamage = difficultyScaler.calculateDamage(baseDamage, partySize, instance.getTier(), instance.isHardMode());

        AttributeInstance maxHealth = boss.getAttribute(Attribute.GENERIC_MAX_HEALTH);
        if (maxHealth == null) {
            boss.remove();
            plugin.getLogger().warning("Boss entity is missing max health attribute: " + entityType.name());
            return false;
        }

        // The maximum is raised before setHealth, because Bukkit rejects a health value above the
        // current maximum.
        maxHealth.setBaseValue(scaledHealth);
        boss.setHealth(scaledHealth);
        boss.customName(Component.text(ChatColor.translateAlternateColorCodes('&', "&c" + name)));
        boss.setCustomNameVisible(true);
        boss.setPersistent(true);
        boss.setRemoveWhenFarAway(false);
        // These tags let other code recognise the entity as a boss and read its type by name.
        boss.setMetadata("md_boss", new FixedMetadataValue(plugin, true));
        boss.setMetadata("md_boss_type", new FixedMetadataValue(plugin, bossType.name()));

        this.spawnedAt = System.currentTimeMillis();
        instance.setBossEntityId(boss.getUniqueId());
        instance.setBossType(bossType.name());
        return true;
    }

    /**
     * Calling stop first keeps repeated start calls from leaving two timers running. The first
     * tick comes after 20 ticks, then every 20 ticks, about one second at normal server speed.
     */
    public void start() {
        stop();
        this.aiTask = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 20L, 20L);
    }

    public void stop() {
        if (aiTask != null) {
            aiTask.cancel();
            aiTask = null;
        }
    }

    private void tick() {
        if (entity == null || entity.isDead() || !entity.isValid()) {
            // A boss whose world closed (abandoned or timed out) was not killed: no loot for that.
            if (entity != null && entity.getHealth() <= 0.0) {
                handleDeathIfNeeded();
            }
            // The loop is stopped whether or not the death was handled, so a vanished boss never
            // ticks again.
            stop();
            return;
        }

        updatePhase();
        updateEnrage();
        runBehaviour();
    }

    private void updatePhase() {
        AttributeInstance maxHealth = entity.getAttribute(Attribute.GENERIC_MAX_HEALTH);
        if (maxHealth == null || maxHealth.getValue() <= 0.0) {
            return;
        }

        // Example: 400 of 1000 health gives 0.40, so phase 2; exactly 300 gives 0.30, so phase 3
        // because the bounds are inclusive. The phase is recomputed each tick, so healing back
        // above a threshold also counts as a change.
        double ratio = entity.getHealth() / maxHealth.getValue();
        int newPhase = 1;
        if (ratio <= 0.30) {
            newPhase = 3;
        } else if (ratio <= 0.60) {
            newPhase = 2;
        }

        if (newPhase != phase) {
            phase = newPhase;
            onPhaseChange(phase);
        }
    }

    private void updateEnrage() {
        int configuredEnrageSeconds = plugin.getConfig().getInt("enrageTimerSeconds", 15 * 60);
        // The configured value defaults to 900 seconds and is floored at 60, so a tiny or negative
        // setting still waits a minute.
        int enrageSeconds = Math.max(60, configuredEnrageSeconds);

        // Integer division truncates, so 899.9 seconds counts as 899 and enrage fires one tick
        // later.
        long elapsed = (System.currentTimeMillis() - spawnedAt) / 1000L;
        if (elapsed >= enrageSeconds) {
            // The metadata flag makes the growl and message happen only on the first tick past the
            // timer.
            if (!entity.hasMetadata("md_enraged")) {
                entity.setMetadata("md_enraged", new FixedMetadataValue(plugin, true));
                entity.getWorld().playSound(entity.getLocation(), Sound.ENTITY_ENDER_DRAGON_GROWL, 1.2f, 0.5f);
                for (Player player : getAlivePartyPlayers()) {
                    player.sendMessage("Boss enrage activated: +50% outgoing damage.");
                }
            }
        }
    }

    protected abstract void runBehaviour();

    /**
     * Subclasses may override this hook; the base version plays a sound, bursts particles 1.5
     * blocks above the boss's feet and tells each alive party member the new phase.
     */
    protected void onPhaseChange(int newPhase) {
        entity.getWorld().playSound(entity.getLocation(), Sound.ENTITY_WITHER_AMBIENT, 1.0f, 1.2f);
        entity.getWorld().spawnParticle(Particle.EXPLOSION_LARGE, entity.getLocation().add(0, 1.5, 0), 2, 0.4, 0.4, 0.4, 0.02);
        for (Player player : getAlivePartyPlayers()) {
            player.sendMessage("Boss phase " + newPhase + " started.");
        }
    }

    /**
     * A true result also arms the cooldown, so callers should ask only when about to use the
     * ability. Example: 10 seconds become 200 ticks for the scaler; if it returns 200, the key is
     * blocked for 200 × 50 = 10000 ms.
     */
    protected boolean cooldownReady(String key, int seconds) {
        long now = System.currentTimeMillis();
        long readyAt = cooldowns.getOrDefault(key, 0L);
        if (now < readyAt) {
            return false;
        }

        int scaledTicks = difficultyScaler.adjustCooldownTicks(seconds * 20, instance.getTier());
        long cooldownMillis = scaledTicks * 50L;
        cooldowns.put(key, now + cooldownMillis);
        return true;
    }

    /**
     * Keeps members who are online, alive and in the instance's world. Each call builds a new
     * mutable list, empty when the party is gone.
     */
    protected List<Player> getAlivePartyPlayers() {
        List<Player> players = new ArrayList<>();
        Party party = partySystem.getPartyById(instance.getPartyId());
        if (party == null) {
            return players;
        }

        for (UUID uuid : party.getMembers()) {
            Player player = Bukkit.getPlayer(uuid);
            if (player != null && player.isOnline() && !player.isDead() && player.getWorld().equals(instance.getWorld())) {
                players.add(player);
            }
        }
        return players;
    }

    protected void damagePlayersInRadius(Location center, double radius, double damage) {
        double radiusSquared = radius * radius;
        for (Player player : getAlivePartyPlayers()) {
            if (player.getLocation().distanceSquared(center) <= radiusSquared) {
                // Passing the boss as the source attributes the hit to it.
                player.damage(Math.max(1.0, damage), entity);
            }
        }
    }

    protected List<Player> getPlayersInRadius(Location center, double radius) {
        List<Player> players = getAlivePartyPlayers();
        // Removing from the returned list is harmless because getAlivePartyPlayers builds a fresh
        // one each time.
        players.removeIf(player -> player.getLocation().distanceSquared(center) > radius * radius);
        return players;
    }

    protected void pushPlayers(Location center, double radius, double strength) {
        double radiusSquared = radius * radius;
        for (Player player : getAlivePartyPlayers()) {
            if (player.getLocation().distanceSquared(center) <= radiusSquared) {
                double x = player.getLocation().getX() - center.getX();
                double z = player.getLocation().getZ() - center.getZ();
                // The push is horizontal away from the center with a small lift. A player exactly
                // on the center's x and z gets (0, 0.2, 0), which normalizes to straight up at
                // full strength.
                Vector push = new Vector(x, 0.2, z).normalize().multiply(strength);
                player.setVelocity(push);
            }
        }
    }

    protected void spawnCircle(Location center, Particle particle, double radius, int points) {
        ParticleUtil.circle(center.getWorld(), center, particle, radius, points, 0.1);
    }

    /**
     * Reached from tick once the boss's health is zero or below. If the party no longer exists,
     * loot is skipped but the instance is still completed.
     */
    protected void handleDeathIfNeeded() {
        if (deadHandled) {
            return;
        }
        deadHandled = true;

        // The boss's last position is used when available; otherwise the configured boss location
        // is used, and effects are skipped if neither has a world.
        Location finalLocation = entity == null ? instance.getBossLocation() : entity.getLocation();
        if (finalLocation != null && finalLocation.getWorld() != null) {
            finalLocation.getWorld().playSound(finalLocation, Sound.UI_TOAST_CHALLENGE_COMPLETE, 1.5f, 1.0f);
            ParticleUtil.spiral(finalLocation.getWorld(), finalLocation.clone().add(0, 1, 0), Particle.TOTEM, 2.2, 4.0, 4, 80);
        }

        Party party = partySystem.getPartyById(instance.getPartyId());
        if (party != null) {
            lootManager.distributeBossLoot(instance, party);
        }

        instanceManager.completeInstance(instance.getInstanceId());
    }

    public LivingEntity getEntity() {
        return entity;
    }

    public BossType getBossType() {
        return bossType;
    }

    public double getScaledDamage() {
        return scaledDamage;
    }
}
