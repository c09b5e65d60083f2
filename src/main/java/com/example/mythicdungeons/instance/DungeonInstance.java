/*
 * Tracks the state of one dungeon run for a party. Settings fixed at creation are the tier, world,
 * rooms, hard mode and time limit; start and boss positions and boss details are filled in later
 * through setters. Elapsed time is measured from the wall-clock moment of construction. Deaths are
 * counted twice by recordDeath: a total on the instance and a per-player tally inside
 * PlayerCombatStats. Per-player stats live in a concurrent map and are created on first lookup, so
 * any UUID asked about gains an entry.
 */
package com.example.mythicdungeons.instance;

import com.example.mythicdungeons.dungeon.DungeonTier;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.World;

public class DungeonInstance {
    private final String instanceId;
    private final UUID partyId;
    private final DungeonTier tier;
    private final World world;
    private final List<Location> rooms;
    private final boolean hardMode;
    private final long timeLimitSeconds;
    private final long createdTime;
    /**
     * Keyed by player UUID. ConcurrentHashMap's computeIfAbsent is atomic, so concurrent lookups
     * for one player still create only one stats object.
     */
    private final Map<UUID, PlayerCombatStats> combatStats;

    private Location startLocation;
    private Location bossLocation;
    private UUID bossEntityId;
    private String bossType;
    private volatile int deathCount;
    private volatile boolean completed;

    public DungeonInstance(String instanceId, UUID partyId, DungeonTier tier, World world, List<Location> rooms,
                           boolean hardMode, long timeLimitSeconds) {
        this.instanceId = instanceId;
        this.partyId = partyId;
        this.tier = tier;
        this.world = world;
        this.rooms = rooms;
        this.hardMode = hardMode;
        this.timeLimitSeconds = timeLimitSeconds;
        this.createdTime = System.currentTimeMillis();
        this.combatStats = new ConcurrentHashMap<>();
    }

    public String getInstanceId() {
        return instanceId;
    }

    public UUID getPartyId() {
        return partyId;
    }

    public DungeonTier getTier() {
        return tier;
    }

    public World getWorld() {
        return world;
    }

    public boolean isHardMode() {
        return hardMode;
    }

    public long getTimeLimitSeconds() {
        return timeLimitSeconds;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    /**
     * Integer division truncates, so an instance created 2,500 ms ago reports 2 seconds.
     */
    public long getElapsedSeconds() {
        return (System.currentTimeMillis() - createdTime) / 1000L;
    }

    public int getDeathCount() {
        return deathCount;
    }

    /**
     * Raises the instance total and this player's own count, creating the player's stats entry if
     * none existed.
     */
    public void recordDeath(UUID playerId) {
        deathCount++;
        getCombatStats(playerId).deaths++;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public Location getStartLocation() {
        return startLocation;
    }

    public void setStartLocation(Location startLocation) {
        this.startLocation = startLocation;
    }

    public Location getBossLocation() {
        return bossLocation;
    }

    public void setBossLocation(Location bossLocation) {
        this.bossLocation = bossLocation;
    }

    public void setBossEntityId(UUID bossEntityId) {
        this.bossEntityId = bossEntityId;
    }

    public void setBossType(String bossType) {
        this.bossType = bossType;
    }

    public PlayerCombatStats getCombatStats(UUID playerId) {
        return combatStats.computeIfAbsent(playerId, id -> new PlayerCombatStats());
    }

    /**
     * Running totals for one player. Damage and healing have public adders; deaths has none and is
     * raised only through recordDeath in the enclosing class.
     */
    public static class PlayerCombatStats {
        private double damageDealt;
        private double healingDone;
        private int deaths;

        public double getDamageDealt() {
            return damageDealt;
        }

        public void addDamageDealt(double amount) {
            damageDealt += amount;
        }

        public double getHealingDone() {
            return healingDone;
        }

        public void addHealingDone(double amount) {
            healingDone += amount;
        }

        public int getDeaths() {
            return deaths;
        }
    }
}
