/*
 * Holds a generated layout: the room locations plus separate start and boss locations, all set
 * once in the constructor and returned as passed in.
 */
package com.example.mythicdungeons.dungeon;

import java.util.List;

import org.bukkit.Location;

public class GeneratedDungeon {
    private final List<Location> rooms;
    private final Location startLocation;
    private final Location bossLocation;

    public GeneratedDungeon(List<Location> rooms, Location startLocation, Location bossLocation) {
        // The list is kept by reference, so later changes the caller makes to it show through
        // getRooms.
        this.rooms = rooms;
        this.startLocation = startLocation;
        this.bossLocation = bossLocation;
    }

    public List<Location> getRooms() {
        return rooms;
    }

    public Location getStartLocation() {
        return startLocation;
    }

    public Location getBossLocation() {
        return bossLocation;
    }
}
