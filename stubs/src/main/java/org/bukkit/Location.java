// Stand-in for the Paper API.
package org.bukkit;
import java.util.Objects;
/**
 * This stub has no yaw or pitch, so clone, equals and hashCode ignore facing, unlike Bukkit's
 * Location, which carries and compares both.
 */
public class Location {
    final World w;
    double x, y, z;
    public Location(World w, double x, double y, double z) { this.w = w; this.x = x; this.y = y; this.z = z; }
    public World getWorld() { return w; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public int getBlockX() { return (int) Math.floor(x); }
    public int getBlockY() { return (int) Math.floor(y); }
    public int getBlockZ() { return (int) Math.floor(z); }
    public Location clone() { return new Location(w, x, y, z); }
    public Location add(double a, double b, double c) { x += a; y += b; z += c; return this; }
    public double distance(Location o) { return Math.sqrt(distanceSquared(o)); }
    public double distanceSquared(Location o) {
        if (o.w != w) throw new IllegalArgumentException("Cannot measure distance between worlds");
        return (x - o.x) * (x - o.x) + (y - o.y) * (y - o.y) + (z - o.z) * (z - o.z);
    }
    public boolean equals(Object o) { return o instanceof Location l && l.w == w && l.x == x && l.y == y && l.z == z; }
    public int hashCode() { return Objects.hash(w, x, y, z); }
}
