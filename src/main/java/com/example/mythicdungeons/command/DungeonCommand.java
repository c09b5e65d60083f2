/*
 * Handles /dungeon. onCommand lowercases the subcommand and rejects missing arguments. It then
 * applies the admin permission and player-only rules from three name sets before dispatching to
 * the instance, loot, boss, reward and storage services. Most service calls return a boolean that
 * becomes a green or red chat reply. The leaderboard is fetched asynchronously and printed back on
 * the main thread, and enum arguments go through a shared parser that reports bad names itself.
 */
package com.example.mythicdungeons.command;

import com.example.mythicdungeons.MythicDungeons;
import com.example.mythicdungeons.boss.BossManager;
import com.example.mythicdungeons.boss.BossType;
import com.example.mythicdungeons.data.DataStorage;
import com.example.mythicdungeons.data.LeaderboardEntry;
import com.example.mythicdungeons.dungeon.DungeonTier;
import com.example.mythicdungeons.instance.DungeonInstance;
import com.example.mythicdungeons.instance.InstanceManager;
import com.example.mythicdungeons.loot.LootManager;
import com.example.mythicdungeons.reward.RewardCalculator;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class DungeonCommand implements CommandExecutor {
    private static final String ADMIN_PERMISSION = "mythicdungeons.admin";
    /**
     * A non-player sender is refused these before the switch, so player is non-null in their
     * branches.
     */
    private static final Set<String> PLAYER_ONLY = Set.of("start", "enter", "leave", "shop", "testboss");
    /**
     * testboss is in both sets; the permission check runs first, so a sender without the
     * permission gets that reply.
     */
    private static final Set<String> ADMIN_ONLY = Set.of("testboss", "reload", "weekly");
    /**
     * These subcommands require a second word; the usage check rejects them when only one word is
     * given.
     */
    private static final Set<String> NEED_ARGUMENT = Set.of("start", "enter", "leaderboard", "testboss");

    private final MythicDungeons plugin;
    private final InstanceManager instanceManager;
    private final LootManager lootManager;
    private final DataStorage dataStorage;
    private final BossManager bossManager;
    private final RewardCalculator rewardCalculator;

    public DungeonCommand(MythicDungeons plugin, InstanceManager instanceManager, LootManager lootManager,
                          DataStorage dataStorage, BossManager bossManager, RewardCalculator rewardCalculator) {
        this.plugin = plugin;
        this.instanceManager = instanceManager;
        this.lootManager = lootManager;
        this.dataStorage = dataStorage;
        this.bossManager = bossManager;
        this.rewardCalculator = rewardCalculator;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // && binds tighter than ||, so this reads: args is empty, or a NEED_ARGUMENT subcommand
        // has fewer than two words. Returning false makes Bukkit show the command's usage text.
        if (args.length == 0 || NEED_ARGUMENT.contains(args[0].toLowerCase(Locale.ROOT)) && args.length < 2) {
            return false;
        }
        String sub = args[0].toLowerCase(Locale.ROOT);
        if (ADMIN_ONLY.contains(sub) && !sender.hasPermission(ADMIN_PERMISSION)) {
            sender.sendMessage(ChatColor.RED + "You do not have permission to do that.");
            return true;
        }
        if (PLAYER_ONLY.contains(sub) && !(sender instanceof Player)) {
            sender.sendMessage(ChatColor.RED + "Only players can use /dungeon " + sub + ".");
            return true;
        }
        // This is null only for a non-player sender, which can reach only subcommands outside
        // PLAYER_ONLY: leaderboard, status, reload and weekly.
        Player player = sender instanceof Player p ? p : null;

        switch (sub) {
            case "start" -> {
                // Accepts two or three words, with the third only 'hard' in any case; /dungeon
                // start <tier> hard passes true as the hard flag.
                if (args.length > 3 || args.length == 3 && !args[2].equalsIgnoreCase("hard")) {
                    return false;
                }
                DungeonTier tier = parse(DungeonTier.class, args[1], sender, "tier");
                // A null tier has already been reported by parse.
                if (tier != null) {
                    instanceManager.requestCreateDungeon(player, tier, args.length == 3);
                }
            }
            case "enter" -> {
                if (instanceManager.enterInstance(player, args[1])) {
                    sender.sendMessage(ChatColor.GREEN + "Entered dungeon instance " + args[1] + ".");
                } else {
                    sender.sendMessage(ChatColor.RED + "Your party has no dungeon instance " + args[1] + ".");
                }
            }
            case "leave" -> {
                if (instanceManager.leaveInstance(player)) {
                    sender.sendMessage(ChatColor.YELLOW + "You left the dungeon.");
                } else {
                    sender.sendMessage(ChatColor.RED + "You are not in a dungeon.");
                }
            }
            case "shop" -> lootManager.openShop(player);
            case "leaderboard" -> {
                DungeonTier tier = parse(DungeonTier.class, args[1], sender, "tier");
                if (tier != null) {
                    showLeaderboard(sender, tier);
                }
            }
            case "status" -> {
                List<DungeonInstance> active = instanceManager.getActiveInstances();
                // status needs no argument or permission, so any sender, including the console,
                // can run it.
                sender.sendMessage(ChatColor.GOLD + "Active instances: " + active.size() + "/" + instanceManager.getMaxActiveInstances()
                        + ChatColor.GRAY + " | Queued parties: " + instanceManager.getQueueSize());
                for (DungeonInstance instance : active) {
                    sender.sendMessage(ChatColor.GRAY + "- " + instance.getInstanceId() + " [" + instance.getTier().name() + "] "
                            + instance.getElapsedSeconds() + "s");
                }
            }
            case "testboss" -> {
                BossType type = parse(BossType.class, args[1], sender, "boss type");
                if (type == null) {
                    return true;
                }
                if (bossManager.spawnTestBoss(player, type)) {
                    sender.sendMessage(ChatColor.GREEN + "Spawned test boss " + type.name() + ".");
                } else {
                    sender.sendMessage(ChatColor.RED + "Could not spawn a boss: you must be in a dungeon instance.");
                }
            }
            case "reload" -> {
                plugin.reloadAll();
                sender.sendMessage(ChatColor.GREEN + "MythicDungeons settings reloaded.");
            }
            case "weekly" -> {
                rewardCalculator.applyWeeklyRewards();
                sender.sendMessage(ChatColor.GREEN + "Weekly leaderboard rewards are being paid.");
            }
            // Unknown subcommands fall back to the usage text.
            default -> {
                return false;
            }
        }
        return true;
    }

    private void showLeaderboard(CommandSender sender, DungeonTier tier) {
        // Fetches the top 10 rows for the tier; the callback moves back to the main server thread
        // with runTask before sending chat.
        dataStorage.getLeaderboardAsync(tier, 10).thenAccept(entries -> Bukkit.getScheduler().runTask(plugin, () -> {
            if (entries.isEmpty()) {
                sender.sendMessage(ChatColor.GRAY + "No " + tier.name() + " runs recorded yet.");
                return;
            }
            sender.sendMessage(ChatColor.GOLD + "Leaderboard [" + tier.name() + "]");
            for (LeaderboardEntry entry : entries) {
                sender.sendMessage(ChatColor.YELLOW + "#" + entry.getRank() + ChatColor.WHITE + " party " + entry.getPartyId()
                        + ChatColor.GRAY + " - " + entry.getCompletionTime() + "s");
            }
        }));
    }

    /**
     * Enum lookup that ignores case: 'frost_queen' becomes FROST_QUEEN. An unknown name throws
     * IllegalArgumentException, which becomes a reply listing the valid constants and a null
     * return that callers treat as already handled.
     */
    private <E extends Enum<E>> E parse(Class<E> type, String value, CommandSender sender, String what) {
        try {
            return Enum.valueOf(type, value.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            sender.sendMessage(ChatColor.RED + "Unknown " + what + " " + value + ". Valid: " + Arrays.toString(type.getEnumConstants()));
            return null;
        }
    }
}
