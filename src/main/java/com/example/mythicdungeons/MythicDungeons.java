/*
 * Boots the plugin. onEnable builds the storage, party, dungeon, scaling, reward, instance, loot,
 * boss and combat services in dependency order, handing each the services it needs, then sets the
 * two links that point backwards. It registers the listeners and the party and dungeon executors,
 * and only after that starts the party and instance services. onDisable shuts the services down in
 * roughly reverse order. reloadAll re-reads the config and pushes it into every service that
 * caches settings.
 */
package com.example.mythicdungeons;

import com.example.mythicdungeons.boss.BossManager;
import com.example.mythicdungeons.combat.CombatMechanics;
import com.example.mythicdungeons.command.DungeonCommand;
import com.example.mythicdungeons.command.PartyCommand;
import com.example.mythicdungeons.data.DataStorage;
import com.example.mythicdungeons.dungeon.DungeonGenerator;
import com.example.mythicdungeons.instance.InstanceManager;
import com.example.mythicdungeons.listener.DungeonChestListener;
import com.example.mythicdungeons.listener.PlayerRespawnDungeonListener;
import com.example.mythicdungeons.listener.ShopInventoryListener;
import com.example.mythicdungeons.loot.LootManager;
import com.example.mythicdungeons.party.PartySystem;
import com.example.mythicdungeons.reward.RewardCalculator;
import com.example.mythicdungeons.scale.DifficultyScaler;

import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public class MythicDungeons extends JavaPlugin {
    private DataStorage dataStorage;
    private PartySystem partySystem;
    private DifficultyScaler difficultyScaler;
    private InstanceManager instanceManager;
    private LootManager lootManager;
    private BossManager bossManager;
    private CombatMechanics combatMechanics;

    @Override
    public void onEnable() {
        // Writes the bundled config.yml to the data folder only when none exists yet, before any
        // service reads settings.
        saveDefaultConfig();

        dataStorage = new DataStorage(this);
        // Storage is initialized before the services that receive it are constructed.
        dataStorage.initialize();
        partySystem = new PartySystem(this, dataStorage);
        DungeonGenerator dungeonGenerator = new DungeonGenerator(this);
        difficultyScaler = new DifficultyScaler(this);
        RewardCalculator rewardCalculator = new RewardCalculator(this, dataStorage);
        instanceManager = new InstanceManager(this, dungeonGenerator, partySystem, dataStorage, rewardCalculator);
        lootManager = new LootManager(this, dataStorage);
        bossManager = new BossManager(this, difficultyScaler, lootManager, partySystem, instanceManager);
        combatMechanics = new CombatMechanics(this, partySystem, instanceManager, bossManager);

        // PartySystem is built before InstanceManager exists, and InstanceManager before
        // BossManager, so these back-links can only be set here.
        partySystem.setInstanceManager(instanceManager);
        instanceManager.setBossManager(bossManager);

        PluginManager pluginManager = getServer().getPluginManager();
        pluginManager.registerEvents(new DungeonChestListener(instanceManager, lootManager), this);
        pluginManager.registerEvents(new PlayerRespawnDungeonListener(this, instanceManager, combatMechanics, partySystem), this);
        pluginManager.registerEvents(new ShopInventoryListener(lootManager), this);
        pluginManager.registerEvents(combatMechanics, this);

        getCommand("party").setExecutor(new PartyCommand(partySystem));
        getCommand("dungeon").setExecutor(new DungeonCommand(this, instanceManager, lootManager, dataStorage, bossManager, rewardCalculator));

        // Started last, once every link and listener is in place.
        partySystem.start();
        instanceManager.start();
    }

    @Override
    public void onDisable() {
        // bossManager is assigned after instanceManager and partySystem in onEnable, so when it is
        // non-null those two are too; dataStorage is checked on its own because it is created
        // first.
        if (bossManager != null) {
            bossManager.clearBosses();
            instanceManager.clearAllInstances();
            instanceManager.stop();
            partySystem.stop();
        }
        if (dataStorage != null) {
            dataStorage.close();
        }
    }

    public void reloadAll() {
        // The file is reloaded first so each service below reads the new values.
        reloadConfig();
        partySystem.reloadConfig();
        instanceManager.reloadConfig();
        difficultyScaler.reloadConfig();
        combatMechanics.reloadConfig();
        lootManager.reload();
        bossManager.reload();
    }
}
