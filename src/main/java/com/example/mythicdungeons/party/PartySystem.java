/*
 * Keeps party membership, pending invitations and downed-player timers in memory, and writes party
 * changes through DataStorage. A player's party is found through two maps: playerToParty gives the
 * party id and partiesById gives the Party, so membership changes update both. Command-style
 * methods create, invite, accept, kick, leave and disband parties. A repeating task started by
 * start() runs tick once per second: it refreshes one shared health boss bar per party and expires
 * downed players. markDowned, revive and clearDowned manage the downed state that the tick reads,
 * and stop() cancels the task, hides the bars and drops all downed entries.
 */
package com.example.mythicdungeons.party;

import com.example.mythicdungeons.data.DataStorage;
import com.example.mythicdungeons.instance.InstanceManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class PartySystem {
    private final JavaPlugin plugin;
    private final DataStorage dataStorage;
    private final Map<UUID, Party> partiesById;
    /**
     * Maps a player UUID to the id of the party they belong to; an entry whose party is gone from
     * partiesById makes getParty return null.
     */
    private final Map<UUID, UUID> playerToParty;
    /**
     * Keyed by the invited player; each value holds the UUIDs of the leaders who invited them, so
     * repeat invites from one leader collapse into one entry.
     */
    private final Map<UUID, Set<UUID>> invitations;
    private final Map<UUID, DownedState> downedPlayers;
    /**
     * Remembers the last remaining-seconds value announced to each downed player, so one second
     * value is not announced twice.
     */
    private final Map<UUID, Long> downedLastAnnouncedSecond;

    private InstanceManager instanceManager;
    private int maxPartySize;
    private int reviveTimeSeconds;
    /**
     * A value of -1 means no repeating task is scheduled; stop() relies on it to know whether to
     * cancel.
     */
    private int tickTaskId = -1;

    public PartySystem(JavaPlugin plugin, DataStorage dataStorage) {
        this.plugin = plugin;
        this.dataStorage = dataStorage;
        this.partiesById = new ConcurrentHashMap<>();
        this.playerToParty = new ConcurrentHashMap<>();
        this.invitations = new ConcurrentHashMap<>();
        this.downedPlayers = new ConcurrentHashMap<>();
        this.downedLastAnnouncedSecond = new ConcurrentHashMap<>();
        // Config is read here so maxPartySize and reviveTimeSeconds are set before any method uses
        // them.
        reloadConfig();
    }

    public void setInstanceManager(InstanceManager instanceManager) {
        this.instanceManager = instanceManager;
    }

    public void reloadConfig() {
        // Values are clamped: a configured maxPartySize of 0 becomes 1, and a reviveTimeSeconds of
        // 2 becomes 5.
        this.maxPartySize = Math.max(1, plugin.getConfig().getInt("maxPartySize", 5));
        this.reviveTimeSeconds = Math.max(5, plugin.getConfig().getInt("reviveTimeSeconds", 30));
    }

    public synchronized void start() {
        // Stopping first means calling start twice leaves one repeating task, not two; the 20-tick
        // delay and period make the tick run about once a second.
        stop();
        tickTaskId = Bukkit.getScheduler().scheduleSyncRepeatingTask(plugin, this::tick, 20L, 20L);
    }

    public synchronized void stop() {
        if (tickTaskId != -1) {
            Bukkit.getScheduler().cancelTask(tickTaskId);
            tickTaskId = -1;
        }

        for (Party party : partiesById.values()) {
            BossBar bar = party.getHealthBossBar();
            if (bar == null) {
                continue;
            }
            for (UUID memberId : party.getMembers()) {
                Player player = Bukkit.getPlayer(memberId);
                if (player != null && player.isOnline()) {
                    player.hideBossBar(bar);
                }
            }
            // Clearing the bar reference makes the next tick build a new bar instead of reusing
            // the hidden one.
            party.setHealthBossBar(null);
        }

        // Only the tracking maps are cleared here; potion effects already applied to downed
        // players are left as they are.
        downedPlayers.clear();
        downedLastAnnouncedSecond.clear();
    }

    private void tick() {
        updatePartyBossBars();
        handleDownedExpirations();
    }

    /**
     * Offline members add nothing to either sum. With two online members at 10/20 and 20/20
     * health, progress is 30/40 = 0.75; if no member is online, totalMax stays 0 and progress is
     * 0.
     */
    private void updatePartyBossBars() {
        for (Party party : partiesById.values()) {
            StringBuilder names = new StringBuilder(ChatColor.GOLD + "Party HP " + ChatColor.GRAY + "|");
            double totalMax = 0.0;
            double totalHealth = 0.0;
            for (UUID memberId : party.getMembers()) {
                Player player = Bukkit.getPlayer(memberId);
                if (player == null || !player.isOnline()) {
                    continue;
                }
                totalHealth += Math.max(0.0, player.getHealth());
                totalMax += Math.max(1.0, player.getAttribute(Attribute.GENERIC_MAX_HEALTH).getValue());
                names.append(" ").append(ChatColor.YELLOW).append(player.getName()).append(":").append(ChatColor.WHITE)
                        .append((int) Math.ceil(player.getHealth()));
            }

            float progress = totalMax <= 0.0 ? 0.0f : (float) Math.min(1.0, totalHealth / totalMax);

            // The bar is created lazily on the first tick and then updated in place; showing it
            // every tick also reaches members who came online since the last tick.
            BossBar bar = party.getHealthBossBar();
            if (bar == null) {
                bar = BossBar.bossBar(Component.text(names.toString()), progress, BossBar.Color.BLUE, BossBar.Overlay.PROGRESS);
                party.setHealthBossBar(bar);
            } else {
                bar.name(Component.text(names.toString()));
                bar.progress(progress);
            }

            for (UUID memberId : party.getMembers()) {
                Player player = Bukkit.getPlayer(memberId);
                if (player != null && player.isOnline()) {
                    player.showBossBar(bar);
                }
            }
        }
    }

    private void handleDownedExpirations() {
        long now = System.currentTimeMillis();
        // Iterating a copy lets the loop and clearDowned remove entries from downedPlayers without
        // disturbing the iteration.
        for (Map.Entry<UUID, DownedState> entry : new HashMap<>(downedPlayers).entrySet()) {
            UUID playerId = entry.getKey();
            DownedState state = entry.getValue();
            Player player = Bukkit.getPlayer(playerId);
            if (player == null || !player.isOnline()) {
                // A downed player who is offline loses the downed state without being killed.
                downedPlayers.remove(playerId);
                downedLastAnnouncedSecond.remove(playerId);
                continue;
            }

            if (state.isRevived()) {
                clearDowned(player);
                continue;
            }

            long remaining = state.getExpiresAt() - now;
            if (remaining <= 0L) {
                downedPlayers.remove(playerId);
                downedLastAnnouncedSecond.remove(playerId);
                // Setting health to 0 kills the player once the revive window has run out.
                player.setHealth(0.0);
                continue;
            }

            // Announce the remaining time every five seconds, at most once per second value.
            long remainingSeconds = remaining / 1000L;
            // Division floors, so 10,400 ms left gives 10 and is announced, while 14,999 ms gives
            // 14 and is skipped.
            if (remainingSeconds % 5L != 0L) {
                continue;
            }

            Long lastSecond = downedLastAnnouncedSecond.get(playerId);
            // The one-second tick can drift, so two ticks may compute the same second value; this
            // check keeps the message from repeating.
            if (lastSecond != null && lastSecond == remainingSeconds) {
                continue;
            }
            downedLastAnnouncedSecond.put(playerId, remainingSeconds);
            player.sendMessage(ChatColor.RED + "You are downed. Time remaining: " + remainingSeconds + "s");
        }
    }

    public Party createParty(Player leader) {
        if (leader == null) {
            return null;
        }
        // A player already in any party gets that party back, even if they are not its leader.
        Party existing = getParty(leader.getUniqueId());
        if (existing != null) {
            return existing;
        }

        // The sharedLoot setting is read from config once, when the party is created.
        Party party = new Party(UUID.randomUUID(), leader.getUniqueId(), plugin.getConfig().getBoolean("sharedLoot", false));
        partiesById.put(party.getPartyId(), party);
        playerToParty.put(leader.getUniqueId(), party.getPartyId());
        dataStorage.saveParty(party);
        return party;
    }

    /**
     * Only a party leader can invite, only while the party is below maxPartySize, and only players
     * who are not in a party; a false result sends no message to either player.
     */
    public boolean invite(Player leader, Player target) {
        Party party = getParty(leader.getUniqueId());
        if (party == null || !party.getLeader().equals(leader.getUniqueId())) {
            return false;
        }
        if (party.getMembers().size() >= maxPartySize) {
            return false;
        }
        if (getParty(target.getUniqueId()) != null) {
            return false;
        }

        invitations.computeIfAbsent(target.getUniqueId(), k -> new HashSet<>()).add(leader.getUniqueId());
        target.sendMessage(ChatColor.AQUA + leader.getName() + " invited you to a party. Use /party accept " + leader.getName());
        return true;
    }

    public boolean acceptInvite(Player target, String leaderName) {
        // The leader is looked up by exact name among online players, so an invite cannot be
        // accepted while its leader is offline.
        Player leader = Bukkit.getPlayerExact(leaderName);
        if (leader == null) {
            return false;
        }
        // getOrDefault returns a throwaway empty set when there are no invites, so the contains
        // check simply fails.
        Set<UUID> invites = invitations.getOrDefault(target.getUniqueId(), new HashSet<>());
        if (!invites.contains(leader.getUniqueId())) {
            return false;
        }
        if (getParty(target.getUniqueId()) != null) {
            return false;
        }
        Party party = getParty(leader.getUniqueId());
        // Size is checked again because the party may have filled up since the invite was sent.
        if (party == null || party.getMembers().size() >= maxPartySize) {
            return false;
        }

        party.getMembers().add(target.getUniqueId());
        playerToParty.put(target.getUniqueId(), party.getPartyId());
        // Only this leader's invite is consumed; invites from other leaders stay in the set.
        invites.remove(leader.getUniqueId());
        dataStorage.saveParty(party);
        return true;
    }

    public boolean kick(Player leader, Player target) {
        Party party = getParty(leader.getUniqueId());
        if (party == null || !party.getLeader().equals(leader.getUniqueId())) {
            return false;
        }
        if (!party.getMembers().contains(target.getUniqueId())) {
            return false;
        }
        // A leader cannot kick themselves; leaving or disbanding is the way out for them.
        if (target.getUniqueId().equals(party.getLeader())) {
            return false;
        }

        party.getMembers().remove(target.getUniqueId());
        playerToParty.remove(target.getUniqueId());
        if (party.getHealthBossBar() != null) {
            target.hideBossBar(party.getHealthBossBar());
        }
        dataStorage.saveParty(party);
        return true;
    }

    public boolean leave(Player player) {
        Party party = getParty(player.getUniqueId());
        if (party == null) {
            return false;
        }

        // A leader leaving disbands the whole party instead of handing over leadership.
        if (party.getLeader().equals(player.getUniqueId())) {
            return disband(player);
        }

        party.getMembers().remove(player.getUniqueId());
        playerToParty.remove(player.getUniqueId());
        if (party.getHealthBossBar() != null) {
            player.hideBossBar(party.getHealthBossBar());
        }
        dataStorage.saveParty(party);
        return true;
    }

    public boolean disband(Player leader) {
        Party party = getParty(leader.getUniqueId());
        if (party == null || !party.getLeader().equals(leader.getUniqueId())) {
            return false;
        }

        if (party.getHealthBossBar() != null) {
            // Members not found by Bukkit.getPlayer are skipped when hiding the bar.
            for (UUID member : party.getMembers()) {
                Player player = Bukkit.getPlayer(member);
                if (player != null) {
                    player.hideBossBar(party.getHealthBossBar());
                }
            }
        }

        for (UUID member : party.getMembers()) {
            playerToParty.remove(member);
        }

        // The party is dropped from both the in-memory map and DataStorage after every member's
        // mapping is removed.
        partiesById.remove(party.getPartyId());
        dataStorage.removeParty(party.getPartyId());
        return true;
    }

    public void handlePlayerQuit(Player player) {
        Party party = getParty(player.getUniqueId());
        if (party == null) {
            return;
        }

        if (party.getLeader().equals(player.getUniqueId())) {
            // The remaining member with the lowest UUID string becomes the new leader.
            List<UUID> candidates = new ArrayList<>(party.getMembers());
            candidates.remove(player.getUniqueId());
            candidates.sort(Comparator.comparing(UUID::toString));
            // With no other members left, the party is disbanded instead of getting a new leader.
            if (candidates.isEmpty()) {
                disband(player);
                return;
            }

            UUID newLeader = candidates.get(0);
            party.setLeader(newLeader);
            party.getMembers().remove(player.getUniqueId());
            playerToParty.remove(player.getUniqueId());
            dataStorage.saveParty(party);

            // The new leader may be offline, in which case no message is sent but the leadership
            // change still stands.
            Player onlineLeader = Bukkit.getPlayer(newLeader);
            if (onlineLeader != null) {
                onlineLeader.sendMessage(ChatColor.GOLD + "You are now the party leader.");
            }
        } else {
            leave(player);
        }

        // Downed state and its potion effects are cleared for every quitting party member,
        // whichever branch ran.
        clearDowned(player);
    }

    public Party getParty(UUID playerId) {
        UUID partyId = playerToParty.get(playerId);
        if (partyId == null) {
            return null;
        }
        return partiesById.get(partyId);
    }

    public Party getPartyById(UUID partyId) {
        return partiesById.get(partyId);
    }

    public boolean isLeader(Player player) {
        Party party = getParty(player.getUniqueId());
        return party != null && party.getLeader().equals(player.getUniqueId());
    }

    public Map<UUID, Party> getPartiesSnapshot() {
        // The copy is shallow: changing the returned map does not touch partiesById, but the Party
        // objects inside are shared.
        return new HashMap<>(partiesById);
    }

    public boolean markDowned(Player player, String instanceId) {
        if (player == null) {
            return false;
        }
        // A player who is already downed is refused, so a second down does not reset their timer.
        if (downedPlayers.containsKey(player.getUniqueId())) {
            return false;
        }

        // With reviveTimeSeconds at 30, the deadline is 30,000 ms from now.
        long expires = System.currentTimeMillis() + reviveTimeSeconds * 1000L;
        DownedState state = new DownedState(player.getUniqueId(), instanceId, player.getLocation().clone(), expires);
        downedPlayers.put(player.getUniqueId(), state);

        // Health and food are raised to at least 1 so the downed player stays alive until revived
        // or expired.
        player.setHealth(Math.max(1.0, player.getHealth()));
        player.setFoodLevel(Math.max(1, player.getFoodLevel()));
        // Durations are in ticks, so 30 seconds gives 600 ticks; the amplifiers 9 and 4 mean
        // Slowness X and Weakness V.
        player.addPotionEffect(new PotionEffect(PotionEffectType.SLOW, reviveTimeSeconds * 20, 9, false, false, true));
        player.addPotionEffect(new PotionEffect(PotionEffectType.WEAKNESS, reviveTimeSeconds * 20, 4, false, false, true));
        // Blindness lasts 60 ticks, which is three seconds, not the whole revive window.
        player.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 60, 1, false, false, true));
        player.sendMessage(ChatColor.RED + "You are downed. Wait for a party revive or you will die.");
        return true;
    }

    public boolean isDowned(UUID playerId) {
        return downedPlayers.containsKey(playerId);
    }

    public DownedState getDownedState(UUID playerId) {
        return downedPlayers.get(playerId);
    }

    public boolean revive(Player reviver, Player target) {
        if (reviver == null || target == null) {
            return false;
        }
        Party reviverParty = getParty(reviver.getUniqueId());
        Party targetParty = getParty(target.getUniqueId());
        // Reviver and target must be in the same party; players outside any party cannot revive or
        // be revived.
        if (reviverParty == null || targetParty == null || !reviverParty.getPartyId().equals(targetParty.getPartyId())) {
            return false;
        }

        DownedState state = downedPlayers.get(target.getUniqueId());
        if (state == null) {
            return false;
        }

        // The reviver must be in the same world and within 3 blocks, since a squared distance of
        // 9.0 equals 3 blocks.
        if (!target.getWorld().equals(reviver.getWorld()) || target.getLocation().distanceSquared(reviver.getLocation()) > 9.0) {
            return false;
        }

        // The revived flag is set before clearDowned, which removes the entry at once; a caller
        // still holding this DownedState can see the revive.
        state.setRevived(true);
        clearDowned(target);

        AttributeInstance maxHealth = target.getAttribute(Attribute.GENERIC_MAX_HEALTH);
        double max = maxHealth == null ? 20.0 : maxHealth.getValue();
        // Revived health is 40% of max health, capped at 8 and at least 1: max 20 gives 8, max 10
        // gives 4, and max 2 gives 0.8, raised to 1.
        target.setHealth(Math.max(1.0, Math.min(max, Math.min(max * 0.4, 8.0))));
        target.sendMessage(ChatColor.GREEN + "You were revived by " + reviver.getName() + ".");
        reviver.sendMessage(ChatColor.GREEN + "You revived " + target.getName() + ".");
        return true;
    }

    public void clearDowned(Player player) {
        if (player == null) {
            return;
        }
        downedPlayers.remove(player.getUniqueId());
        downedLastAnnouncedSecond.remove(player.getUniqueId());
        // These effect types are removed whatever their source, including effects the player had
        // before being downed.
        player.removePotionEffect(PotionEffectType.SLOW);
        player.removePotionEffect(PotionEffectType.WEAKNESS);
        player.removePotionEffect(PotionEffectType.BLINDNESS);
    }

    /**
     * Returns true when a downed player moves more than 0.01 blocks along X or Z; vertical
     * movement and turning the camera are ignored, and the caller decides what to do with the
     * result.
     */
    public boolean handleDownedMove(Player player, Location from, Location to) {
        if (player == null || from == null || to == null) {
            return false;
        }
        if (!isDowned(player.getUniqueId())) {
            return false;
        }
        double deltaX = Math.abs(to.getX() - from.getX());
        double deltaZ = Math.abs(to.getZ() - from.getZ());
        return deltaX > 0.01 || deltaZ > 0.01;
    }

    public int getMaxPartySize() {
        return maxPartySize;
    }

    public int getReviveTimeSeconds() {
        return reviveTimeSeconds;
    }

    public InstanceManager getInstanceManager() {
        return instanceManager;
    }
}
