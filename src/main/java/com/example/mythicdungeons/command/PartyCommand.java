/*
 * Handles /party for players only. create, leave and disband act on the sender alone, and accept
 * takes an inviter's name as typed. invite, kick and revive first look up the named player among
 * those online. Each PartySystem call returns a boolean that reply turns into a green success or
 * red failure message.
 */
package com.example.mythicdungeons.command;

import com.example.mythicdungeons.party.PartySystem;

import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class PartyCommand implements CommandExecutor {
    private final PartySystem partySystem;

    public PartyCommand(PartySystem partySystem) {
        this.partySystem = partySystem;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(ChatColor.RED + "Only players can use party commands.");
            return true;
        }
        // With no subcommand, returning false shows the usage text.
        if (args.length == 0) {
            return false;
        }

        String sub = args[0].toLowerCase(Locale.ROOT);
        if (sub.equals("create")) {
            // A player already in any party cannot create a second one.
            if (partySystem.getParty(player.getUniqueId()) != null) {
                player.sendMessage(ChatColor.RED + "You are already in a party.");
            } else {
                partySystem.createParty(player);
                player.sendMessage(ChatColor.GREEN + "Party created. Invite players with /party invite NAME.");
            }
            return true;
        }
        if (sub.equals("leave")) {
            reply(player, partySystem.leave(player), "You left the party.", "You are not in a party.");
            return true;
        }
        if (sub.equals("disband")) {
            reply(player, partySystem.disband(player), "Party disbanded.", "Only a party leader can disband the party.");
            return true;
        }
        // Every remaining subcommand needs a name; a lone unknown word also ends here with the
        // usage text.
        if (args.length < 2) {
            return false;
        }

        String name = args[1];
        // accept is handled before the online lookup, so it skips the not-online reply and passes
        // the name straight to the party system.
        if (sub.equals("accept")) {
            reply(player, partySystem.acceptInvite(player, name), "You joined " + name + "'s party.", "You have no invite from " + name + ".");
            return true;
        }
        // Looks up the exact name among online players; a miss is reported before any party
        // change.
        Player target = Bukkit.getPlayerExact(name);
        if (target == null) {
            player.sendMessage(ChatColor.RED + "Player " + name + " is not online.");
            return true;
        }
        switch (sub) {
            case "invite" -> reply(player, partySystem.invite(player, target), "Invited " + name + ".",
                    "Could not invite " + name + ": you must lead a party with room, and they must not be in one.");
            case "kick" -> {
                if (partySystem.kick(player, target)) {
                    player.sendMessage(ChatColor.GREEN + "Kicked " + name + " from the party.");
                    target.sendMessage(ChatColor.RED + "You were kicked from the party.");
                } else {
                    player.sendMessage(ChatColor.RED + "Could not kick " + name + ".");
                }
            }
            case "revive" -> {
                // Only failure gets a reply here.
                if (!partySystem.revive(player, target)) {
                    player.sendMessage(ChatColor.RED + "Could not revive " + name + ": stand within 3 blocks of a downed party member.");
                }
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    /**
     * Picks the green done text or the red failed text from the call's result.
     */
    private void reply(Player player, boolean success, String done, String failed) {
        player.sendMessage(success ? ChatColor.GREEN + done : ChatColor.RED + failed);
    }
}
