// Stand-in for the Paper API.
package org.bukkit;
public enum Particle { EXPLOSION_LARGE, TOTEM, FLAME, LAVA, SNOWFLAKE, SMOKE_LARGE, ELECTRIC_SPARK, VILLAGER_HAPPY }
