/*
 * Four dungeon tiers, each carrying a fixed level from 1 to 4 that DifficultyScaler reads to scale
 * values.
 */
package com.example.mythicdungeons.dungeon;

public enum DungeonTier {
    NORMAL(1),
    HEROIC(2),
    MYTHIC(3),
    LEGENDARY(4);

    private final int level;

    DungeonTier(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }
}
