/*
 * Boss kinds, parsed by name without regard to case in /dungeon testboss.
 */
package com.example.mythicdungeons.boss;

public enum BossType {
    INFERNAL_TITAN,
    FROST_QUEEN,
    SHADOW_REAPER,
    STORM_HERALD,
    NATURE_GUARDIAN
}
