// Stand-in for the Paper API.
package org.bukkit;
public final class GameRule<T> {
    public static final GameRule<Boolean> DO_MOB_SPAWNING = new GameRule<>(), DO_WEATHER_CYCLE = new GameRule<>();
}
