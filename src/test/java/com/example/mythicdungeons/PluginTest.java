package com.example.mythicdungeons;

import java.nio.file.Path;
import java.util.List;

import paperstandin.StandInServer;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertTrue;

// Enables the plug-in from its plugin.yml on the stand-in server, as a server would, and drives it by console lines.
abstract class PluginTest {
    @TempDir
    Path folder;
    StandInServer server;
    MythicDungeons plugin;

    @BeforeEach
    void enable() {
        server = StandInServer.start(folder.toFile());
        // The plug-in is loaded through the test class loader, so the classes under test are used.
        plugin = (MythicDungeons) server.enablePlugin(getClass().getClassLoader());
    }

    @AfterEach
    void disable() {
        // Each test gets a fresh server and temp folder, and stopping releases the worlds and
        // database.
        server.stop();
    }

    void run(String... lines) {
        for (String line : lines) {
            server.dispatch(line);
        }
    }

    static void assertSaid(Player player, String text) {
        assertTrue(player.getMessages().stream().anyMatch(m -> m.contains(text)),
                () -> player.getName() + " was not told '" + text + "' but: " + player.getMessages());
    }

    // The leader makes a party of the members and starts a run; returns the instance world.
    World startRun(String tier, Player leader, Player... members) {
        run(leader.getName() + " /party create");
        for (Player member : members) {
            run(leader.getName() + " /party invite " + member.getName(), member.getName() + " /party accept " + leader.getName());
        }
        run(leader.getName() + " /dungeon start " + tier);
        // One tick lets the start teleport land before the leader's world is read.
        server.tick(1);
        return leader.getWorld();
    }

    static LivingEntity boss(World world) {
        // This throws if no boss is present, which fails the test.
        return world.getLivingEntities().stream().filter(e -> e.hasMetadata("md_boss")).findFirst().orElseThrow();
    }

    static void fillInventory(Player player) {
        // The loop ends once addItem returns leftovers, meaning the inventory is full.
        while (player.getInventory().addItem(new ItemStack(Material.STONE)).isEmpty()) {
        }
    }

    // The lore of each item lying on the ground in the world.
    static List<String> dropped(World world) {
        return world.getEntities().stream().filter(e -> e instanceof Item)
                .map(e -> String.valueOf(((Item) e).getItemStack().getItemMeta().getLore())).toList();
    }

    // A server owner edits config.yml and reloads.
    void configure(String key, Object value) {
        // The value is saved to config.yml so that the reload reads it from disk.
        plugin.getConfig().set(key, value);
        plugin.saveConfig();
        run("/dungeon reload");
    }
}
