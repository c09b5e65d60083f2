/*
 * Checks the command surface from chat lines: the party lifecycle with its refusals, the usage and
 * valid-name replies to bad arguments, queuing once the instance limit is reached, leaving and
 * re-entering an instance until the last member abandons it, the operator check on admin commands,
 * and that a reload applies edited settings.
 */
package com.example.mythicdungeons;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

class CommandTest extends PluginTest {

    @Test
    void partyFlowFromInviteToDisband() {
        Player alice = server.join("alice");
        Player bob = server.join("bob");
        server.join("carol");
        // Carol never invited Bob, so accepting from her is refused, and the reply points him to
        // Alice's pending invite.
        run("alice /party create", "alice /party invite bob", "bob /party accept carol");
        assertSaid(bob, "Use /party accept alice");
        assertSaid(bob, "You have no invite from carol.");
        // Bob is now a member but not the leader, and his invite of Carol is refused.
        run("bob /party accept alice", "bob /party invite carol");
        assertSaid(bob, "You joined alice's party.");
        assertSaid(bob, "Could not invite carol");
        // After the kick Bob is no longer in any party, so his leave gets the not-in-a-party
        // reply.
        run("alice /party kick bob", "bob /party leave");
        assertSaid(bob, "You were kicked from the party.");
        assertSaid(bob, "You are not in a party.");
        // After disbanding, Alice too is partyless.
        run("alice /party disband", "alice /party leave");
        assertSaid(alice, "Party disbanded.");
        assertSaid(alice, "You are not in a party.");
    }

    @Test
    void wrongArgumentsAnswerWithTheUsageOrTheValidNames() {
        Player alice = server.join("alice");
        // In order: the invite lacks a name, the start's second argument is not hard, EPIC is no
        // tier, and nobody is offline.
        run("alice /party invite", "alice /dungeon start NORMAL easy", "alice /dungeon start EPIC", "alice /party kick nobody");
        assertSaid(alice, "/party create | invite NAME");
        assertSaid(alice, "/dungeon start TIER [hard]");
        assertSaid(alice, "Unknown tier EPIC. Valid: [NORMAL, HEROIC, MYTHIC, LEGENDARY]");
        assertSaid(alice, "Player nobody is not online.");
    }

    @Test
    void partiesBeyondTheLimitAreQueuedUntilASlotFrees() {
        // Allows one active instance, so a second party's start has to wait.
        configure("maxActiveInstances", 1);
        Player alice = server.join("alice");
        Player bob = server.join("bob");
        startRun("NORMAL", alice);
        // Bob's HEROIC start is queued, and the status shows the single slot taken and one party
        // waiting.
        run("bob /dungeon start HEROIC", "bob /dungeon status");
        assertSaid(bob, "Your party was queued.");
        assertSaid(bob, "Active instances: 1/1 | Queued parties: 1");

        // Alice, the only member, leaving abandons her run and frees the slot; the 100 ticks give
        // the queue time to start Bob's run.
        run("alice /dungeon leave");
        server.tick(100);
        assertSaid(bob, "[HEROIC]");
        assertNotEquals("world", bob.getWorld().getName());
    }

    @Test
    void membersLeaveAndReenterUntilTheLastOneAbandons() {
        Player alice = server.join("alice");
        Player bob = server.join("bob");
        World world = startRun("NORMAL", alice, bob);
        // The instance id is the world name without its md_instance_ prefix.
        String id = world.getName().substring("md_instance_".length());
        run("bob /dungeon leave");
        assertEquals("world", bob.getWorld().getName());
        run("bob /dungeon enter " + id);
        assertEquals(world, bob.getWorld());

        // Once both members have left, the run is abandoned and its world unloaded, so Alice's
        // re-entry by id fails.
        run("alice /dungeon leave", "bob /dungeon leave", "alice /dungeon enter " + id);
        assertSaid(alice, "Your party has no dungeon instance " + id + ".");
        assertEquals(1, Bukkit.getWorlds().size());
        server.tick(40);
        // Even after 40 more ticks no boss reward arrives for the abandoned run.
        assertFalse(alice.getMessages().stream().anyMatch(m -> m.contains("Boss reward")), "an abandoned run pays no boss loot");
    }

    @Test
    void adminCommandsNeedThePermission() {
        Player alice = server.join("alice");
        startRun("NORMAL", alice);
        // Alice starts without operator rights and is refused.
        run("alice /dungeon testboss FROST_QUEEN");
        assertSaid(alice, "You do not have permission");

        // As operator, DRAGON is rejected with the valid names listed, and FROST_QUEEN spawns
        // beside the run's own boss, giving two md_boss entities.
        run("op alice", "alice /dungeon testboss DRAGON", "alice /dungeon testboss FROST_QUEEN");
        assertSaid(alice, "Unknown boss type DRAGON. Valid: [INFERNAL_TITAN, FROST_QUEEN");
        assertSaid(alice, "Spawned test boss FROST_QUEEN.");
        assertEquals(2, alice.getWorld().getLivingEntities().stream().filter(e -> e.hasMetadata("md_boss")).count());
    }

    @Test
    void reloadAppliesEditedSettings() {
        Player alice = server.join("alice");
        Player bob = server.join("bob");
        // configure saves and reloads, so a limit of one leaves the leader no room to invite
        // anyone.
        configure("maxPartySize", 1);
        run("alice /party create", "alice /party invite bob");
        assertSaid(alice, "Could not invite bob");
    }
}
