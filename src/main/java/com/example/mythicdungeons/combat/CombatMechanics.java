/*
 * One listener that applies the dungeon combat rules. Enraged attackers deal 1.5× damage, and
 * players inside an instance can be downed rather than killed, with their moves filtered through
 * the party system. At monitor priority it records each player's damage dealt and healing received
 * into the instance's combat stats, and it forwards damage and deaths to the boss manager. Event
 * priorities order the handlers: the LOW enrage change runs before the HIGH downing check, which
 * runs before the MONITOR bookkeeping.
 */
package com.example.mythicdungeons.combat;

import com.example.mythicdungeons.boss.BossManager;
import com.example.mythicdungeons.instance.DungeonInstance;
import com.example.mythicdungeons.instance.InstanceManager;
import com.example.mythicdungeons.party.PartySystem;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityRegainHealthEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class CombatMechanics implements Listener {
    private static final double ENRAGE_DAMAGE_MULTIPLIER = 1.5;

    private final JavaPlugin plugin;
    private final PartySystem partySystem;
    private final InstanceManager instanceManager;
    private final BossManager bossManager;

    private int protectionSeconds;
    private int regenerationSeconds;

    public CombatMechanics(JavaPlugin plugin, PartySystem partySystem, InstanceManager instanceManager, BossManager bossManager) {
        this.plugin = plugin;
        this.partySystem = partySystem;
        this.instanceManager = instanceManager;
        this.bossManager = bossManager;
        reloadConfig();
    }

    public void reloadConfig() {
        // Negative config values are clamped to zero, which gives zero-length effects.
        this.protectionSeconds = Math.max(0, plugin.getConfig().getInt("respawn.protectionSeconds", 5));
        this.regenerationSeconds = Math.max(0, plugin.getConfig().getInt("respawn.regenerationSeconds", 5));
    }

    public void applyRespawnCompensation(Player player) {
        // Durations are seconds × 20 ticks; amplifier 4 is Resistance V, amplifier 1 is
        // Regeneration II, and a food level of 20 fills the hunger bar.
        player.addPotionEffect(new PotionEffect(PotionEffectType.DAMAGE_RESISTANCE, protectionSeconds * 20, 4));
        player.addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION, regenerationSeconds * 20, 1));
        player.setFoodLevel(20);
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onEnragedDamage(EntityDamageByEntityEvent event) {
        // This runs at LOW so that the raised damage is what the HIGH lethal check and the MONITOR
        // stats see; for example, 6 damage becomes 9.
        if (event.getDamager().hasMetadata("md_enraged")) {
            event.setDamage(event.getDamage() * ENRAGE_DAMAGE_MULTIPLIER);
        }
    }

    // Inside an instance a lethal hit downs the player instead; the party has until the revive timer runs out.
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlayerDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Player player)) {
            return;
        }
        DungeonInstance instance = instanceManager.getInstanceByPlayer(player.getUniqueId());
        // Outside an instance the damage is left alone, so normal death applies.
        if (instance == null) {
            return;
        }
        // A player who is already downed takes no damage; the lethal test compares final damage
        // with current health, so 5 damage at 4 health triggers it.
        if (partySystem.isDowned(player.getUniqueId())) {
            event.setCancelled(true);
        } else if (event.getFinalDamage() >= player.getHealth()) {
            event.setCancelled(true);
            partySystem.markDowned(player, instance.getInstanceId());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDamageDealt(EntityDamageByEntityEvent event) {
        if (event.getDamager() instanceof Player attacker) {
            DungeonInstance instance = instanceManager.getInstanceByPlayer(attacker.getUniqueId());
            if (instance != null) {
                // Final damage is counted after armour and the enrage change; ignoreCancelled
                // skips cancelled hits.
                instance.getCombatStats(attacker.getUniqueId()).addDamageDealt(event.getFinalDamage());
            }
        }
        // This is called for every uncancelled entity-on-entity hit, not only hits by players.
        bossManager.handleDamageReflection(event);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onRegainHealth(EntityRegainHealthEvent event) {
        if (!(event.getEntity() instanceof Player player)) {
            return;
        }
        DungeonInstance instance = instanceManager.getInstanceByPlayer(player.getUniqueId());
        if (instance != null) {
            // Credits the healed player with the amount they regained.
            instance.getCombatStats(player.getUniqueId()).addHealingDone(event.getAmount());
        }
    }

    @EventHandler
    public void onEntityDeath(EntityDeathEvent event) {
        // The boss manager sees every death, player or not, before any player death is recorded
        // for the instance.
        bossManager.handleEntityDeath(event);
        if (!(event.getEntity() instanceof Player player)) {
            return;
        }
        DungeonInstance instance = instanceManager.getInstanceByPlayer(player.getUniqueId());
        if (instance != null) {
            instance.recordDeath(player.getUniqueId());
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        // A true result cancels the move, which keeps the player at the from location.
        if (partySystem.handleDownedMove(event.getPlayer(), event.getFrom(), event.getTo())) {
            event.setCancelled(true);
        }
    }

    // The instance goes first: it needs the party to see who is still inside.
    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        instanceManager.handlePlayerQuit(event.getPlayer());
        partySystem.handlePlayerQuit(event.getPlayer());
    }
}
