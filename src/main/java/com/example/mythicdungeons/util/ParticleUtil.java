/*
 * Static helpers that spawn one particle at each of a number of evenly spaced points, either on a
 * flat circle or along a rising spiral. Both return without spawning anything when the world or
 * center is null or the point count is not positive. Each point is built on a clone, so the
 * caller's center is left unchanged.
 */
package com.example.mythicdungeons.util;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;

public final class ParticleUtil {
    private ParticleUtil() {
    }

    public static void circle(World world, Location center, Particle particle, double radius, int points, double yOffset) {
        if (world == null || center == null || points <= 0) {
            return;
        }
        for (int i = 0; i < points; i++) {
            // Angles step by 2π/points, so 4 points land at 0°, 90°, 180° and 270°, with the first
            // on the +x side.
            double angle = 2 * Math.PI * i / points;
            Location point = center.clone().add(Math.cos(angle) * radius, yOffset, Math.sin(angle) * radius);
            world.spawnParticle(particle, point, 1, 0.0, 0.0, 0.0, 0.0);
        }
    }

    // A spiral that winds up from the center through the given number of turns.
    public static void spiral(World world, Location center, Particle particle, double radius, double height, int turns, int points) {
        if (world == null || center == null || points <= 0) {
            return;
        }
        for (int i = 0; i < points; i++) {
            // progress runs from 0 up to but not including 1, so the last point stops just short
            // of the full height and the final turn.
            double progress = (double) i / points;
            double angle = 2 * Math.PI * turns * progress;
            Location point = center.clone().add(Math.cos(angle) * radius, height * progress, Math.sin(angle) * radius);
            world.spawnParticle(particle, point, 1, 0.0, 0.0, 0.0, 0.0);
        }
    }
}
