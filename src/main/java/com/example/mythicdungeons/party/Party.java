/*
 * Holds a party: its id, a changeable leader, the member set, a shared-loot flag and an optional
 * health boss bar. The leader is added as a member at construction, but setLeader leaves the
 * members untouched, so a new leader is counted as a member only if added to the set separately.
 */
package com.example.mythicdungeons.party;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

import net.kyori.adventure.bossbar.BossBar;

public class Party {
    private final UUID partyId;
    private final boolean sharedLoot;
    // Saved off the main thread while commands change it, so iteration must stay safe.
    private final Set<UUID> members;
    private UUID leader;
    private BossBar healthBossBar;

    public Party(UUID partyId, UUID leader, boolean sharedLoot) {
        this.partyId = partyId;
        this.leader = leader;
        this.sharedLoot = sharedLoot;
        this.members = new CopyOnWriteArraySet<>();
        this.members.add(leader);
    }

    public UUID getPartyId() {
        return partyId;
    }

    public UUID getLeader() {
        return leader;
    }

    public void setLeader(UUID leader) {
        this.leader = leader;
    }

    public Set<UUID> getMembers() {
        // Returns the live set, not a copy, so callers add and remove members directly through it.
        return members;
    }

    public BossBar getHealthBossBar() {
        return healthBossBar;
    }

    public void setHealthBossBar(BossBar healthBossBar) {
        this.healthBossBar = healthBossBar;
    }
}
