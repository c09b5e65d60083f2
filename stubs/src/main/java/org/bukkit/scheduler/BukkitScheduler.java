// Stand-in for the Paper API.
package org.bukkit.scheduler;
import org.bukkit.plugin.Plugin;
public interface BukkitScheduler {
    int scheduleSyncRepeatingTask(Plugin p, Runnable r, long delay, long period);
    void cancelTask(int id);
    BukkitTask runTask(Plugin p, Runnable r);
    BukkitTask runTaskLater(Plugin p, Runnable r, long delay);
    BukkitTask runTaskTimer(Plugin p, Runnable r, long delay, long period);
    BukkitTask runTaskAsynchronously(Plugin p, Runnable r);
}
