/*
 * Runs dungeon instances as temporary worlds for parties, from creation through teardown. A
 * leader's request either builds an instance at once or waits in a FIFO queue when the cap is
 * reached. Two repeating main-thread tasks, scheduled by start, take one queued request per run
 * and close instances past the timeout. Each instance is stored in activeInstances under an
 * 8-character id, and every party member's UUID maps to that id in playerInstance. Leaving,
 * quitting, completion, timeout and clearAllInstances all end in closeInstance, which drops both
 * mappings, records the final status, moves players out, and unloads and deletes the world.
 */
package com.example.mythicdungeons.instance;

import com.example.mythicdungeons.boss.BossManager;
import com.example.mythicdungeons.data.DataStorage;
import com.example.mythicdungeons.dungeon.DungeonGenerator;
import com.example.mythicdungeons.dungeon.DungeonTier;
import com.example.mythicdungeons.dungeon.GeneratedDungeon;
import com.example.mythicdungeons.party.Party;
import com.example.mythicdungeons.party.PartySystem;
import com.example.mythicdungeons.reward.RewardCalculator;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.GameRule;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.WorldType;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class InstanceManager {
    private final JavaPlugin plugin;
    private final DungeonGenerator dungeonGenerator;
    private final PartySystem partySystem;
    private final DataStorage dataStorage;
    private final RewardCalculator rewardCalculator;

    /**
     * Instance id to instance. Entries are added only inside the task scheduled by
     * createInstanceNow and removed only by closeInstance.
     */
    private final Map<String, DungeonInstance> activeInstances;
    /**
     * Player UUID to instance id, the reverse lookup used by leave, quit and getInstanceByPlayer.
     * closeInstance clears every entry that points at a closed id.
     */
    private final Map<UUID, String> playerInstance;
    /**
     * A plain LinkedList, so every read and write below synchronizes on the queue object itself.
     */
    private final Queue<CreateRequest> queue;

    /**
     * Set after construction. While it is null, instances are created without a boss.
     */
    private BossManager bossManager;

    private int maxActiveInstances;
    private int timeoutMinutes;
    private String worldPrefix;

    /**
     * -1 means no task is scheduled, which lets stop tell whether there is anything to cancel.
     */
    private int queueTaskId = -1;
    private int cleanupTaskId = -1;

    public InstanceManager(JavaPlugin plugin, DungeonGenerator dungeonGenerator,
                           PartySystem partySystem, DataStorage dataStorage, RewardCalculator rewardCalculator) {
        this.plugin = plugin;
        this.dungeonGenerator = dungeonGenerator;
        this.partySystem = partySystem;
        this.dataStorage = dataStorage;
        this.rewardCalculator = rewardCalculator;
        this.activeInstances = new ConcurrentHashMap<>();
        this.playerInstance = new ConcurrentHashMap<>();
        this.queue = new LinkedList<>();
        // Loads the limits here so they are set before start or any request can read them.
        reloadConfig();
    }

    public void setBossManager(BossManager bossManager) {
        this.bossManager = bossManager;
    }

    public void reloadConfig() {
        // Values are clamped: a configured 0 instances becomes 1, and a timeout of 2 minutes
        // becomes 5.
        this.maxActiveInstances = Math.max(1, plugin.getConfig().getInt("maxActiveInstances", 10));
        this.timeoutMinutes = Math.max(5, plugin.getConfig().getInt("instanceTimeoutMinutes", 60));
        this.worldPrefix = plugin.getConfig().getString("instanceWorldPrefix", "md_instance_");
    }

    public synchronized void start() {
        // Cancels any earlier tasks first, so calling start twice does not leave duplicate
        // repeating tasks running.
        stop();

        // Periods are in server ticks, clamped to at least 40 and 100. The default of 100 ticks is
        // about 5 seconds at 20 ticks per second.
        int queueCheckTicks = Math.max(40, plugin.getConfig().getInt("cleanup.queueCheckTicks", 100));
        int instanceCheckTicks = Math.max(100, plugin.getConfig().getInt("cleanup.instanceCheckTicks", 200));

        // The first queue check runs after 40 ticks and the first expiry check after 100 ticks.
        queueTaskId = Bukkit.getScheduler().scheduleSyncRepeatingTask(plugin, this::processQueue, 40L, queueCheckTicks);
        cleanupTaskId = Bukkit.getScheduler().scheduleSyncRepeatingTask(plugin, this::cleanupExpiredInstances, 100L, instanceCheckTicks);
    }

    public synchronized void stop() {
        if (queueTaskId != -1) {
            Bukkit.getScheduler().cancelTask(queueTaskId);
            queueTaskId = -1;
        }
        if (cleanupTaskId != -1) {
            Bukkit.getScheduler().cancelTask(cleanupTaskId);
            cleanupTaskId = -1;
        }
    }

    public void requestCreateDungeon(Player leader, DungeonTier tier, boolean hardMode) {
        if (leader == null) {
            return;
        }

        // A leader with no party gets a new one, so a solo player can start a dungeon.
        Party party = partySystem.getParty(leader.getUniqueId());
        if (party == null) {
            party = partySystem.createParty(leader);
        }
        if (party == null) {
            leader.sendMessage("Could not create party for dungeon.");
            return;
        }
        // The party found may be led by someone else, and only its leader may start a run.
        if (!party.getLeader().equals(leader.getUniqueId())) {
            leader.sendMessage("Only the party leader can start a dungeon.");
            return;
        }

        // A party may hold at most one active instance at a time.
        if (getInstanceByParty(party.getPartyId()) != null) {
            leader.sendMessage("Your party already has an active dungeon instance.");
            return;
        }

        // When at capacity, the request is queued once per party rather than refused.
        if (activeInstances.size() >= maxActiveInstances) {
            if (isPartyQueued(party.getPartyId())) {
                leader.sendMessage("Your party is already queued for dungeon generation.");
                return;
            }
            synchronized (queue) {
                queue.add(new CreateRequest(leader.getUniqueId(), party.getPartyId(), tier, hardMode));
            }
            leader.sendMessage("All dungeon instances are currently busy. Your party was queued.");
            return;
        }

        createInstanceNow(party, tier, hardMode, leader);
    }

    private void processQueue() {
        // Handles at most one request per run, and only while a slot is free.
        if (activeInstances.size() >= maxActiveInstances) {
            return;
        }

        CreateRequest request;
        synchronized (queue) {
            request = queue.poll();
        }

        if (request == null) {
            return;
        }

        // A party that has disbanded since queueing loses its request, because it was already
        // polled and is not re-added.
        Party party = partySystem.getPartyById(request.partyId);
        if (party == null) {
            return;
        }

        // A party that got an instance by another path meanwhile has its stale request discarded.
        if (getInstanceByParty(request.partyId) != null) {
            return;
        }

        Player starter = Bukkit.getPlayer(party.getLeader());
        // Fall back to any online member when the leader is offline
        if (starter == null || !starter.isOnline()) {
            starter = null;
            for (UUID member : party.getMembers()) {
                Player p = Bukkit.getPlayer(member);
                if (p != null && p.isOnline()) {
                    starter = p;
                    break;
                }
            }
        }

        // With no member online the request is dropped, not put back in the queue.
        if (starter == null) {
            return;
        }

        createInstanceNow(party, request.tier, request.hardMode, starter);
    }

    private void createInstanceNow(Party party, DungeonTier tier, boolean hardMode, Player leader) {
        // The id is the first 8 hex characters of a random UUID, for example "3f2a9c1d". With the
        // default prefix the world becomes "md_instance_3f2a9c1d".
        String instanceId = UUID.randomUUID().toString().substring(0, 8).toLowerCase(Locale.ROOT);
        String worldName = worldPrefix + instanceId;

        // World creation runs in a later main-thread tick, so this method returns before the
        // instance is registered.
        Bukkit.getScheduler().runTask(plugin, () -> {
            try {
                WorldCreator creator = new WorldCreator(worldName);
                creator.type(WorldType.NORMAL);
                creator.generateStructures(false);
                World world = creator.createWorld();
                // createWorld can return null. In that case nothing is registered and only the
                // starter is told.
                if (world == null) {
                    leader.sendMessage("Failed to create instance world.");
                    return;
                }

                world.setGameRule(GameRule.DO_MOB_SPAWNING, true);
                world.setGameRule(GameRule.DO_WEATHER_CYCLE, false);
                // 18000 is midnight in world time. The storm is cleared, and weather cycling was
                // turned off just above.
                world.setTime(18000L);
                world.setStorm(false);

                GeneratedDungeon generated = dungeonGenerator.generateDungeon(world, tier);
                DungeonGenerator.TierDefinition definition = dungeonGenerator.getTierDefinition(tier);

                // The time limit falls back to 1200 seconds (20 minutes) when the tier has no
                // definition.
                DungeonInstance instance = new DungeonInstance(
                        instanceId,
                        party.getPartyId(),
                        tier,
                        world,
                        generated.getRooms(),
                        hardMode,
                        definition == null ? 1200L : definition.getTimeLimitSeconds()
                );

                instance.setStartLocation(generated.getStartLocation());
                instance.setBossLocation(generated.getBossLocation());

                // Registration comes before the teleports, so lookups by instance or by player
                // already resolve when members arrive.
                activeInstances.put(instanceId, instance);
                // Every member is mapped, including offline ones, and they are counted later when
                // leave decides whether the run is abandoned.
                for (UUID member : party.getMembers()) {
                    playerInstance.put(member, instanceId);
                }

                for (UUID member : party.getMembers()) {
                    Player p = Bukkit.getPlayer(member);
                    if (p != null && p.isOnline()) {
                        p.teleport(instance.getStartLocation());
                        p.sendMessage("Entering dungeon instance " + instanceId + " [" + tier.name() + "]");
                    }
                }

                // The creation is persisted after teleporting. The boss spawns last, and only if a
                // BossManager was set.
                dataStorage.saveDungeonCreated(instance);

                if (bossManager != null) {
                    bossManager.spawnBossForInstance(instance);
                }
            } catch (Exception ex) {
                plugin.getLogger().log(Level.SEVERE, "Failed to create dungeon instance.", ex);
                leader.sendMessage("An error occurred while generating the dungeon.");
            }
        });
    }

    /**
     * Fails if the id is unknown, the instance has no start location, or the player is not in the
     * owning party. On success it restores the player's mapping before teleporting.
     */
    public boolean enterInstance(Player player, String instanceId) {
        DungeonInstance instance = activeInstances.get(instanceId);
        if (instance == null || instance.getStartLocation() == null) {
            return false;
        }

        Party party = partySystem.getParty(player.getUniqueId());
        if (party == null || !party.getPartyId().equals(instance.getPartyId())) {
            return false;
        }

        playerInstance.put(player.getUniqueId(), instanceId);
        player.teleport(instance.getStartLocation());
        return true;
    }

    public boolean leaveInstance(Player player) {
        // The mapping is removed first so the loop below does not count the leaving player as
        // still inside.
        String instanceId = playerInstance.remove(player.getUniqueId());
        if (instanceId == null) {
            return false;
        }

        DungeonInstance instance = activeInstances.get(instanceId);
        if (instance == null) {
            return false;
        }

        // The first loaded world serves as the main world. If none is loaded, the player is not
        // teleported.
        World mainWorld = Bukkit.getWorlds().isEmpty() ? null : Bukkit.getWorlds().get(0);
        if (mainWorld != null) {
            player.teleport(mainWorld.getSpawnLocation());
        }

        Party party = partySystem.getParty(player.getUniqueId());
        if (party == null) {
            return true;
        }

        // Any member still mapped keeps the instance open, even if offline. Once none remain it
        // closes as ABANDONED.
        boolean anyInside = false;
        for (UUID member : party.getMembers()) {
            if (instanceId.equals(playerInstance.get(member))) {
                anyInside = true;
                break;
            }
        }

        if (!anyInside) {
            closeInstance(instanceId, "ABANDONED");
        }
        return true;
    }

    public void handlePlayerQuit(Player player) {
        if (player == null) {
            return;
        }

        // Unlike leaveInstance, this needs a member who is both online and mapped; offline members
        // with mappings do not keep the instance open.
        String instanceId = playerInstance.remove(player.getUniqueId());
        if (instanceId == null) {
            return;
        }

        DungeonInstance instance = activeInstances.get(instanceId);
        if (instance == null) {
            return;
        }

        Party party = partySystem.getParty(player.getUniqueId());
        if (party == null) {
            return;
        }

        boolean anyOnlineInside = false;
        for (UUID member : party.getMembers()) {
            Player p = Bukkit.getPlayer(member);
            if (p != null && p.isOnline() && instanceId.equals(playerInstance.get(member))) {
                anyOnlineInside = true;
                break;
            }
        }

        if (!anyOnlineInside) {
            closeInstance(instanceId, "ABANDONED");
        }
    }

    /**
     * Two-step lookup that returns null if either the mapping or the instance is gone.
     */
    public DungeonInstance getInstanceByPlayer(UUID playerId) {
        String instanceId = playerInstance.get(playerId);
        if (instanceId == null) {
            return null;
        }
        return activeInstances.get(instanceId);
    }

    /**
     * Linear scan that returns the first instance owned by the party, or null.
     */
    public DungeonInstance getInstanceByParty(UUID partyId) {
        if (partyId == null) {
            return null;
        }
        for (DungeonInstance instance : activeInstances.values()) {
            if (partyId.equals(instance.getPartyId())) {
                return instance;
            }
        }
        return null;
    }

    public void completeInstance(String instanceId) {
        DungeonInstance instance = activeInstances.get(instanceId);
        // The completed flag makes repeat calls no-ops, so rewards and the completion record are
        // applied once.
        if (instance == null || instance.isCompleted()) {
            return;
        }

        instance.setCompleted(true);
        dataStorage.updateDungeonStatus(instanceId, "COMPLETED");
        dataStorage.recordCompletion(instance);

        Party party = partySystem.getPartyById(instance.getPartyId());
        if (party != null) {
            rewardCalculator.applyCompletionRewards(instance, party);
            broadcastCombatSummary(instance, party);
        }

        // Closing is delayed by 160 ticks (about 8 seconds) after the summary is sent.
        Bukkit.getScheduler().runTaskLater(plugin, () -> closeInstance(instanceId, "COMPLETED"), 160L);
    }

    public void closeInstance(String instanceId, String finalStatus) {
        // Removing first makes repeat calls return here. For example, the delayed COMPLETED close
        // finds nothing after a timeout has already closed the instance.
        DungeonInstance instance = activeInstances.remove(instanceId);
        if (instance == null) {
            return;
        }

        dataStorage.updateDungeonStatus(instanceId, finalStatus);
        // Drops every player mapped to this instance, whether online or not.
        playerInstance.entrySet().removeIf(entry -> instanceId.equals(entry.getValue()));

        Party party = partySystem.getPartyById(instance.getPartyId());
        if (party != null) {
            for (UUID member : party.getMembers()) {
                Player p = Bukkit.getPlayer(member);
                if (p != null && p.isOnline()) {
                    World mainWorld = Bukkit.getWorlds().isEmpty() ? null : Bukkit.getWorlds().get(0);
                    // Only players currently standing in the instance world are moved to the main
                    // world's spawn.
                    if (mainWorld != null && p.getWorld().equals(instance.getWorld())) {
                        p.teleport(mainWorld.getSpawnLocation());
                    }
                }
            }
        }

        // The world is unloaded and deleted only after players have been moved out.
        unloadAndDeleteWorld(instance.getWorld());
    }

    public void clearAllInstances() {
        // The keys are copied because closeInstance removes entries from the map during the loop.
        // The queue is emptied afterwards too.
        List<String> ids = new ArrayList<>(activeInstances.keySet());
        for (String id : ids) {
            closeInstance(id, "FORCED_CLOSED");
        }
        synchronized (queue) {
            queue.clear();
        }
    }

    private void cleanupExpiredInstances() {
        long now = System.currentTimeMillis();
        // Uses long arithmetic, so the default of 60 minutes gives 3,600,000 ms.
        long timeoutMillis = timeoutMinutes * 60L * 1000L;
        List<String> expired = new ArrayList<>();

        for (DungeonInstance instance : activeInstances.values()) {
            // Compares each instance's created time against System.currentTimeMillis. Ids are
            // collected first and closed after the scan.
            if (now - instance.getCreatedTime() >= timeoutMillis) {
                expired.add(instance.getInstanceId());
            }
        }

        for (String id : expired) {
            closeInstance(id, "TIMEOUT");
        }
    }

    private void unloadAndDeleteWorld(World world) {
        if (world == null) {
            return;
        }

        String worldName = world.getName();
        // Unloads without saving. If the unload fails, the folder is kept on disk.
        boolean unloaded = Bukkit.unloadWorld(world, false);
        if (!unloaded) {
            plugin.getLogger().warning("Failed to unload instance world: " + worldName + ". Will keep files for safety.");
            return;
        }

        File worldFolder = new File(Bukkit.getWorldContainer(), worldName);
        deleteRecursively(worldFolder);
    }

    /**
     * Depth-first traversal, so children are deleted before their directory, since File.delete
     * cannot remove a directory that is not empty.
     */
    private void deleteRecursively(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        if (file.isDirectory()) {
            // listFiles returns null on an I/O error, and then the directory's own delete simply
            // fails.
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursively(child);
                }
            }
        }
        if (!file.delete()) {
            // Failures are logged only at fine level and do not stop the rest of the deletion.
            plugin.getLogger().fine("Failed to delete: " + file.getAbsolutePath());
        }
    }

    /**
     * Sends three lines per online member: tier, combat totals with one decimal place, and elapsed
     * seconds.
     */
    private void broadcastCombatSummary(DungeonInstance instance, Party party) {
        for (UUID member : party.getMembers()) {
            Player player = Bukkit.getPlayer(member);
            if (player == null || !player.isOnline()) {
                continue;
            }

            DungeonInstance.PlayerCombatStats stats = instance.getCombatStats(member);
            player.sendMessage("Run Summary [" + instance.getTier().name() + "]");
            player.sendMessage("Damage: " + String.format("%.1f", stats.getDamageDealt()) +
                    " | Healing: " + String.format("%.1f", stats.getHealingDone()) +
                    " | Deaths: " + stats.getDeaths());
            player.sendMessage("Completion Time: " + instance.getElapsedSeconds() + " seconds");
        }
    }

    /**
     * Returns a copy, so callers can iterate it while instances close.
     */
    public List<DungeonInstance> getActiveInstances() {
        return new ArrayList<>(activeInstances.values());
    }

    public int getQueueSize() {
        synchronized (queue) {
            return queue.size();
        }
    }

    /**
     * Linear scan under the queue lock, comparing party ids.
     */
    private boolean isPartyQueued(UUID partyId) {
        synchronized (queue) {
            for (CreateRequest request : queue) {
                if (request.partyId.equals(partyId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The configured maximum number of dungeon instances active at once.
     * @return the maximum number of instances
     */
    public int getMaxActiveInstances() {
        return maxActiveInstances;
    }

    /**
     * Whether the named world is one of the dungeon instance worlds managed here.
     * @param worldName the world's name
     * @return true if it is a dungeon instance world
     */
    public boolean isInstanceWorld(String worldName) {
        // A null name is never an instance world. Otherwise the names of active instance worlds
        // are scanned.
        if (worldName == null) {
            return false;
        }
        for (DungeonInstance instance : activeInstances.values()) {
            if (instance.getWorld() != null && worldName.equals(instance.getWorld().getName())) {
                return true;
            }
        }
        return false;
    }
    /**
     * Queued snapshot of a creation request. processQueue picks the starter from the party's
     * current leader or members, not from the stored leader id.
     */
    private static class CreateRequest {
        private final UUID leaderId;
        private final UUID partyId;
        private final DungeonTier tier;
        private final boolean hardMode;

        private CreateRequest(UUID leaderId, UUID partyId, DungeonTier tier, boolean hardMode) {
            this.leaderId = leaderId;
            this.partyId = partyId;
            this.tier = tier;
            this.hardMode = hardMode;
        }
    }
}
