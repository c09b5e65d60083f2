/*
 * Records that a player is downed in a given instance at a location, with an expiry value and a
 * revived flag that other threads may set.
 */
package com.example.mythicdungeons.party;

import java.util.UUID;

import org.bukkit.Location;

public class DownedState {
    private final UUID playerId;
    private final String instanceId;
    private final Location location;
    private final long expiresAt;
    /**
     * volatile so that a write made on one thread is seen by reads on others.
     */
    private volatile boolean revived;

    public DownedState(UUID playerId, String instanceId, Location location, long expiresAt) {
        this.playerId = playerId;
        this.instanceId = instanceId;
        this.location = location;
        this.expiresAt = expiresAt;
    }

    public long getExpiresAt() {
        return expiresAt;
    }

    public boolean isRevived() {
        return revived;
    }

    public void setRevived(boolean revived) {
        this.revived = revived;
    }
}
