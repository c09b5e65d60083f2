/*
 * Works out and pays Dungeon Tokens and one-time achievements when a dungeon run finishes, and
 * pays weekly prizes to the top-ranked parties. Completion rewards give every party member the
 * same token amount, then check that member's achievements against the finished instance. Weekly
 * rewards read prize amounts from the plugin config, fetch the ranking asynchronously and pay each
 * ranked party through a background task. Token balances and achievement flags are all kept in the
 * shared DataStorage.
 */
package com.example.mythicdungeons.reward;

import com.example.mythicdungeons.data.DataStorage;
import com.example.mythicdungeons.dungeon.DungeonTier;
import com.example.mythicdungeons.instance.DungeonInstance;
import com.example.mythicdungeons.party.Party;

import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class RewardCalculator {
    private final JavaPlugin plugin;
    private final DataStorage dataStorage;

    public RewardCalculator(JavaPlugin plugin, DataStorage dataStorage) {
        this.plugin = plugin;
        this.dataStorage = dataStorage;
    }

    /**
     * Example: tier 2, party of 3, hard mode, one death, limit 600s, 300s elapsed gives 200 + 60 +
     * 160 + 30 - 15 = 435 tokens.
     */
    public int calculateTokenReward(DungeonInstance instance, int partySize) {
        int tier = instance.getTier().getLevel();
        int base = 100 * tier;
        int partySizeBonus = Math.max(1, partySize) * 20;
        int hardModeBonus = instance.isHardMode() ? 80 * tier : 0;
        int deathPenalty = instance.getDeathCount() * 15;
        // Each full 10 seconds left under the limit adds one token, and overrunning the limit
        // yields zero rather than a negative bonus.
        int timeBonus = Math.max(0, (int) (instance.getTimeLimitSeconds() - instance.getElapsedSeconds()) / 10);
        // Every clear pays at least 50 tokens, however many deaths reduce the total.
        return Math.max(50, base + partySizeBonus + hardModeBonus + timeBonus - deathPenalty);
    }

    /**
     * The amount is computed once from the full party size, so every member receives the same
     * number of tokens.
     */
    public void applyCompletionRewards(DungeonInstance instance, Party party) {
        int tokens = calculateTokenReward(instance, party.getMembers().size());
        for (UUID member : party.getMembers()) {
            dataStorage.addTokens(member, tokens);
            Player p = Bukkit.getPlayer(member);
            if (p != null && p.isOnline()) {
                p.sendMessage("You earned " + tokens + " Dungeon Tokens.");
            }
            processAchievements(instance, member, party);
        }
    }

    /**
     * Each achievement is checked on its own, so one run can unlock several, and the
     * hasAchievement checks keep any of them from being granted twice.
     */
    private void processAchievements(DungeonInstance instance, UUID playerId, Party party) {
        if (!dataStorage.hasAchievement(playerId, "FIRST_CLEAR")) {
            dataStorage.grantAchievement(playerId, "FIRST_CLEAR");
            notifyAchievement(playerId, "First Clear");
        }
        // Integer halving means a 601-second limit needs 300 seconds or less to qualify.
        if (instance.getElapsedSeconds() <= instance.getTimeLimitSeconds() / 2L && !dataStorage.hasAchievement(playerId, "SPEED_RUNNER")) {
            dataStorage.grantAchievement(playerId, "SPEED_RUNNER");
            notifyAchievement(playerId, "Speed Runner");
        }
        if (party.getMembers().size() == 1 && !dataStorage.hasAchievement(playerId, "SOLO_CHAMPION")) {
            dataStorage.grantAchievement(playerId, "SOLO_CHAMPION");
            notifyAchievement(playerId, "Solo Champion");
        }
        if (instance.getDeathCount() == 0 && !dataStorage.hasAchievement(playerId, "DEATHLESS_RUN")) {
            dataStorage.grantAchievement(playerId, "DEATHLESS_RUN");
            notifyAchievement(playerId, "Deathless Run");
        }
    }

    private void notifyAchievement(UUID playerId, String title) {
        Player p = Bukkit.getPlayer(playerId);
        if (p != null && p.isOnline()) {
            p.sendMessage("Achievement unlocked: " + title);
        }
    }

    /**
     * Does nothing when weeklyCompetitions is false, and the prizes default to 500, 300 and 150
     * tokens when unset.
     */
    public void applyWeeklyRewards() {
        if (!plugin.getConfig().getBoolean("weeklyCompetitions", true)) return;
        int gold = plugin.getConfig().getInt("leaderboard.weeklyRewardTokens.first", 500);
        int silver = plugin.getConfig().getInt("leaderboard.weeklyRewardTokens.second", 300);
        int bronze = plugin.getConfig().getInt("leaderboard.weeklyRewardTokens.third", 150);
        // Only the Legendary tier is ranked, and the size checks mean fewer than three entries
        // simply pay fewer parties.
        dataStorage.getTopPartiesThisWeekAsync(DungeonTier.LEGENDARY, 3).thenAccept(ranks -> {
            if (ranks.size() > 0) rewardPartyById(ranks.get(0), gold);
            if (ranks.size() > 1) rewardPartyById(ranks.get(1), silver);
            if (ranks.size() > 2) rewardPartyById(ranks.get(2), bronze);
        }).exceptionally(e -> {
            plugin.getLogger().warning("Failed applying weekly rewards: " + e.getMessage());
            return null;
        });
    }

    private void rewardPartyById(String partyId, int tokens) {
        // Blank party ids and zero or negative prizes are ignored.
        if (partyId == null || partyId.isBlank() || tokens <= 0) return;
        // Storage work runs off the main thread; player messages go back onto it
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            List<UUID> members = dataStorage.getPartyMembers(partyId);
            if (members.isEmpty()) return;
            for (UUID member : members) {
                dataStorage.addTokens(member, tokens);
            }
            // Messages are sent only after all tokens are added, and offline members still get
            // their tokens but no message.
            Bukkit.getScheduler().runTask(plugin, () -> {
                for (UUID member : members) {
                    Player p = Bukkit.getPlayer(member);
                    if (p != null && p.isOnline()) {
                        p.sendMessage("Weekly ranking reward: +" + tokens + " Dungeon Tokens.");
                    }
                }
            });
        });
    }
}
