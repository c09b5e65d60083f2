// Stand-in for the Paper API.
package org.bukkit.entity;
// The first six spawn as Monster.
public enum EntityType { ZOMBIE, SKELETON, WITHER_SKELETON, STRAY, EVOKER, BLAZE, IRON_GOLEM, PLAYER, DROPPED_ITEM, UNKNOWN }
