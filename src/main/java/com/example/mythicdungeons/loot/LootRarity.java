/*
 * Four loot rarities with a lenient parser that trims, uppercases in the root locale and falls
 * back to COMMON on null or unknown input.
 */
package com.example.mythicdungeons.loot;

import java.util.Locale;

public enum LootRarity {
    COMMON,
    RARE,
    EPIC,
    LEGENDARY;

    public static LootRarity fromString(String value) {
        if (value == null) {
            return COMMON;
        }
        try {
            // Example: " epic " becomes EPIC, while "mythic" makes valueOf throw and yields
            // COMMON.
            return valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            return COMMON;
        }
    }
}
