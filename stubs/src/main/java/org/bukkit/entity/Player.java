// Stand-in for the Paper API.
package org.bukkit.entity;
import static paperstandin.StandInServer.S;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import net.kyori.adventure.bossbar.BossBar;
import org.bukkit.*;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerRespawnEvent;
public class Player extends HumanEntity implements CommandSender {
    final String name;
    boolean op;
    int food = 20;
    final List<String> msgs = new CopyOnWriteArrayList<>();
    final Set<BossBar> bars = new LinkedHashSet<>();
    public Player(String n, Location l) {
        super(EntityType.PLAYER, l);
        name = n;
        id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + n).getBytes(StandardCharsets.UTF_8));
    }
    public String getName() { return name; }
    public void sendMessage(String s) {
        s = ChatColor.stripColor(s);
        msgs.add(s);
        System.out.println("[" + name + "] " + s);
    }
    public boolean isOnline() { return S.entities.contains(this); }
    public int getFoodLevel() { return food; }
    public void setFoodLevel(int f) { food = f; }
    public void showBossBar(BossBar b) { bars.add(b); }
    public void hideBossBar(BossBar b) { bars.remove(b); }
    public boolean isOp() { return op; }
    public void setOp(boolean o) { op = o; }
    /**
     * Answers only from op status and ignores the node, unlike Bukkit, which checks the player's
     * permission attachments and each permission's default.
     */
    public boolean hasPermission(String p) { return op; }
    public List<String> getMessages() { return msgs; }
    public List<BossBar> getBossBars() { return new ArrayList<>(bars); }
    void respawn() {
        setHealth(max.getValue());
        food = 20;
        PlayerRespawnEvent e = new PlayerRespawnEvent(this, Bukkit.getWorlds().get(0).getSpawnLocation());
        S.callEvent(e);
        teleport(e.getRespawnLocation());
    }
}
