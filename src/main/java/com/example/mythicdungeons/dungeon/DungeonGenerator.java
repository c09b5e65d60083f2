/*
 * Builds a dungeon as a straight line of stone-brick rooms along the X axis at z = 0. There is a
 * start room, then the tier's combat rooms, each with a centre chest and a ring of monsters, then
 * a boss room, all joined by corridors three blocks wide. Room and monster counts come from the
 * tier's config section through getTierDefinition, falling back to tier level + 1. The result
 * lists every room centre, plus copies of the first and last as the start and boss points.
 */
package com.example.mythicdungeons.dungeon;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.EntityType;
import org.bukkit.plugin.java.JavaPlugin;

public class DungeonGenerator {
    // Rooms stand this far apart so the chest listener's 10-block monster check sees only its own room.
    private static final int ROOM_SPACING = 40;
    /**
     * A radius of 7 gives 15 × 15 rooms, from centre - 7 to centre + 7.
     */
    private static final int ROOM_RADIUS = 7;
    private static final int WALL_HEIGHT = 4;
    private static final int FLOOR_Y = 64;

    private final JavaPlugin plugin;

    public DungeonGenerator(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public TierDefinition getTierDefinition(DungeonTier tier) {
        ConfigurationSection section = plugin.getConfig().getConfigurationSection("tiers." + tier.name());
        // With no section for the tier this returns null, and generateDungeon then uses tier level
        // + 1 for both counts.
        if (section == null) {
            return null;
        }
        // Config values are clamped to at least one room, at least one monster and a time limit of
        // at least 60 seconds, defaulting to 1200.
        return new TierDefinition(
                Math.max(1, section.getInt("rooms", tier.getLevel() + 1)),
                Math.max(1, section.getInt("monstersPerRoom", tier.getLevel() + 1)),
                Math.max(60L, section.getLong("timeLimitSeconds", 1200L))
        );
    }

    public GeneratedDungeon generateDungeon(World world, DungeonTier tier) {
        TierDefinition definition = getTierDefinition(tier);
        int combatRooms = definition == null ? tier.getLevel() + 1 : definition.getRooms();
        int monsters = definition == null ? tier.getLevel() + 1 : definition.getMonstersPerRoom();

        List<Location> rooms = new ArrayList<>();
        // Index 0 is the start room and lastRoom is the boss room, so there are combatRooms + 2
        // rooms: 3 combat rooms give centres at x 0, 40, 80, 120 and 160.
        int lastRoom = combatRooms + 1;
        for (int index = 0; index <= lastRoom; index++) {
            int centerX = index * ROOM_SPACING;
            // The first room gets no west door and the last room no east door.
            buildRoom(world, centerX, index > 0, index < lastRoom);
            if (index > 0 && index < lastRoom) {
                world.getBlockAt(centerX, FLOOR_Y + 1, 0).setType(Material.CHEST);
                for (int i = 0; i < monsters; i++) {
                    double angle = 2 * Math.PI * i / monsters;
                    // Monsters sit evenly on a circle of radius 3, with even indexes as zombies
                    // and odd as skeletons; with 4 monsters the first spawns at (centre + 3.5, 65,
                    // 0.5).
                    Location spawn = new Location(world, centerX + 0.5 + Math.cos(angle) * 3, FLOOR_Y + 1, 0.5 + Math.sin(angle) * 3);
                    world.spawnEntity(spawn, i % 2 == 0 ? EntityType.ZOMBIE : EntityType.SKELETON);
                }
            }
            rooms.add(new Location(world, centerX + 0.5, FLOOR_Y + 1, 0.5));
        }

        // Clones let callers move the start and boss points without changing the list entries.
        Location start = rooms.get(0).clone();
        Location boss = rooms.get(lastRoom).clone();
        return new GeneratedDungeon(rooms, start, boss);
    }

    // A stone-brick floor and walls, with doorways and a corridor towards the neighbouring rooms.
    private void buildRoom(World world, int centerX, boolean doorWest, boolean doorEast) {
        for (int dx = -ROOM_RADIUS; dx <= ROOM_RADIUS; dx++) {
            for (int dz = -ROOM_RADIUS; dz <= ROOM_RADIUS; dz++) {
                world.getBlockAt(centerX + dx, FLOOR_Y, dz).setType(Material.STONE_BRICKS);
                boolean wall = Math.abs(dx) == ROOM_RADIUS || Math.abs(dz) == ROOM_RADIUS;
                boolean door = Math.abs(dz) <= 1 && (dx == -ROOM_RADIUS && doorWest || dx == ROOM_RADIUS && doorEast);
                for (int y = 1; wall && !door && y <= WALL_HEIGHT; y++) {
                    world.getBlockAt(centerX + dx, FLOOR_Y + y, dz).setType(Material.STONE_BRICKS);
                }
            }
        }
        // The corridor floor runs from centre + 8 to centre + 32, stopping at the next room's west
        // wall at centre + 33.
        for (int x = centerX + ROOM_RADIUS + 1; doorEast && x < centerX + ROOM_SPACING - ROOM_RADIUS; x++) {
            for (int dz = -1; dz <= 1; dz++) {
                world.getBlockAt(x, FLOOR_Y, dz).setType(Material.STONE_BRICKS);
            }
        }
    }

    public static class TierDefinition {
        private final int rooms;
        private final int monstersPerRoom;
        private final long timeLimitSeconds;

        public TierDefinition(int rooms, int monstersPerRoom, long timeLimitSeconds) {
            this.rooms = rooms;
            this.monstersPerRoom = monstersPerRoom;
            this.timeLimitSeconds = timeLimitSeconds;
        }

        public int getRooms() {
            return rooms;
        }

        public int getMonstersPerRoom() {
            return monstersPerRoom;
        }

        public long getTimeLimitSeconds() {
            return timeLimitSeconds;
        }
    }
}
