/*
 * Keeps arena participants in a fixed state by cancelling Bukkit events for anyone that
 * plugin.arenas().arenaOf maps to an arena. The static prepare and release methods apply and
 * remove two transient attribute modifiers, keyed by NO_JUMP and HEALTH. onJoin calls release, and
 * onRespawn puts the jump block back. The damage handlers also check whether the arena's game is
 * PLAYING. onDamage runs at normal priority and cancels the harmless cases first. onLethalDamage
 * then runs at HIGHEST with ignoreCancelled, so it only sees hits that survived, and turns a
 * killing hit into a catch.
 */
package me.quavotec.blockedrooms.game;

import com.destroystokyo.paper.event.player.PlayerStopSpectatingEntityEvent;

import java.util.EnumSet;
import java.util.Set;

import me.quavotec.blockedrooms.BlockedRooms;
import me.quavotec.blockedrooms.arena.Arena;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.EquipmentSlotGroup;
import org.bukkit.potion.PotionEffect;

/** Enforces what a participant can do: no hunger loss, no item handling, and no jumping. */
public final class PlayerRules implements Listener {

    /** Transient modifier that removes all jumping. */
    private static final NamespacedKey NO_JUMP = new NamespacedKey("brooms", "no_jump");
    /** Transient modifier that lowers the player's max health to the requested value. */
    private static final NamespacedKey HEALTH = new NamespacedKey("brooms", "health");

    /** Spawn reasons that are cancelled inside a maze area. */
    private static final Set<CreatureSpawnEvent.SpawnReason> BLOCKED_SPAWNS = EnumSet.of(
            CreatureSpawnEvent.SpawnReason.NATURAL,
            CreatureSpawnEvent.SpawnReason.JOCKEY,
            CreatureSpawnEvent.SpawnReason.MOUNT,
            CreatureSpawnEvent.SpawnReason.PATROL,
            CreatureSpawnEvent.SpawnReason.RAID,
            CreatureSpawnEvent.SpawnReason.REINFORCEMENTS,
            CreatureSpawnEvent.SpawnReason.TRAP,
            CreatureSpawnEvent.SpawnReason.VILLAGE_INVASION);

    /**
     * Source of arena lookups, settings, the scheduler, sidebars and snapshots for every handler.
     */
    private final BlockedRooms plugin;

    public PlayerRules(BlockedRooms plugin) {
        this.plugin = plugin;
    }

    /** Sets the player into a clean state. */
    public static void prepare(Player player, double totalHealth) {
        player.setGameMode(GameMode.ADVENTURE);
        player.getInventory().clear();
        // Each active effect is removed by its type, so no effect from before the game carries
        // over.
        for (PotionEffect effect : player.getActivePotionEffects()) {
            player.removePotionEffect(effect.getType());
        }
        // Food and saturation are filled to 20 and exhaustion is reset, so hunger starts from a
        // full bar; onFood then keeps it from dropping.
        player.setFoodLevel(20);
        player.setSaturation(20f);
        player.setExhaustion(0f);
        player.setFireTicks(0);
        player.setFallDistance(0f);
        player.setLevel(0);
        player.setExp(0f);
        player.setFlying(false);
        player.setAllowFlight(false);
        // blockJumping skips a player who already has the modifier, so calling prepare twice does
        // not stack it.
        blockJumping(player);
        // Max health is only ever lowered to the requested value, never raised.
        AttributeInstance health = player.getAttribute(Attribute.MAX_HEALTH);
        if (health != null) {
            // The old HEALTH modifier is removed first, so getValue reads the max without it;
            // otherwise a second prepare would lower the max again from an already lowered value.
            health.removeModifier(HEALTH);
            // Example: base max 20 and totalHealth 6 give missing -14, so the modifier brings the
            // max to 6. A totalHealth of 30 gives missing 10, no modifier is added and the max
            // stays 20.
            double missing = totalHealth - health.getValue();
            if (missing < 0) {
                health.addTransientModifier(new AttributeModifier(HEALTH, missing,
                        AttributeModifier.Operation.ADD_NUMBER, EquipmentSlotGroup.ANY));
            }
            // Health is set to the resulting max, so the player starts full and the value never
            // exceeds the new cap.
            player.setHealth(health.getValue());
        }
    }

    /** Blocks jumping outright. */
    private static void blockJumping(Player player) {
        // MULTIPLY_SCALAR_1 multiplies the value by (1 + amount), so an amount of -1.0 gives a
        // jump strength of 0 whatever the base is.
        AttributeInstance jump = player.getAttribute(Attribute.JUMP_STRENGTH);
        // The existing-modifier check keeps the same key from being added twice.
        if (jump != null && jump.getModifier(NO_JUMP) == null) {
            jump.addTransientModifier(new AttributeModifier(NO_JUMP, -1.0d,
                    AttributeModifier.Operation.MULTIPLY_SCALAR_1, EquipmentSlotGroup.ANY));
        }
    }

    /** Restores attributes changed by {@link #prepare}. */
    public static void release(Player player) {
        // Only the two attribute modifiers are undone; game mode, inventory and the other values
        // set by prepare are left as they are.
        AttributeInstance jump = player.getAttribute(Attribute.JUMP_STRENGTH);
        if (jump != null && jump.getModifier(NO_JUMP) != null) {
            jump.removeModifier(NO_JUMP);
        }
        AttributeInstance health = player.getAttribute(Attribute.MAX_HEALTH);
        if (health != null && health.getModifier(HEALTH) != null) {
            health.removeModifier(HEALTH);
        }
    }

    /** A joining player loses any leftover modifiers and gets a saved snapshot back. */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onJoin(PlayerJoinEvent event) {
        // Runs at LOWEST priority, so the modifiers are gone and the snapshot is back before join
        // handlers at higher priorities run.
        Player player = event.getPlayer();
        release(player);
        plugin.snapshots().restore(player);
        plugin.sidebars().refresh(player);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        // DISCONNECT is a reason whose sendsBack is false, so the leaving player is not sent back.
        // The sidebar is removed for every quitting player, in an arena or not.
        Arena arena = plugin.arenas().arenaOf(player);
        if (arena != null) {
            arena.game().quit(player, QuitReason.DISCONNECT);
        }
        plugin.sidebars().remove(player);
    }

    /** No hunger loss while in an arena. */
    @EventHandler(ignoreCancelled = true)
    public void onFood(FoodLevelChangeEvent event) {
        if (!(event.getEntity() instanceof Player player)) {
            return;
        }
        // Only a drop below the current food level is cancelled, so food can still go up while in
        // an arena.
        if (plugin.arenas().arenaOf(player) != null && event.getFoodLevel() < player.getFoodLevel()) {
            event.setCancelled(true);
        }
    }

    /** Outside play no damage applies; during play fall damage and, unless PvP is enabled,
     *  player attacks are cancelled. */
    @EventHandler(ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Player player)) {
            return;
        }
        Arena arena = plugin.arenas().arenaOf(player);
        if (arena == null) {
            return;
        }
        // Outside PLAYING every kind of damage is cancelled. If the arena has no lobby, a player
        // in the void is not moved but still takes no damage.
        if (arena.game().state() != GameState.PLAYING) {
            event.setCancelled(true);
            // Players falling into the void are brought back to the lobby.
            if (event.getCause() == EntityDamageEvent.DamageCause.VOID) {
                Location lobby = arena.lobby();
                if (lobby != null) {
                    player.teleport(lobby);
                }
            }
            return;
        }
        // With PvP off, only hits by a player or by a player's projectile are cancelled; monster
        // and other damage goes on to onLethalDamage.
        if (event.getCause() == EntityDamageEvent.DamageCause.FALL) {
            event.setCancelled(true);
        } else if (!plugin.settings().pvp() && event instanceof EntityDamageByEntityEvent byEntity && isPlayerAttack(byEntity)) {
            event.setCancelled(true);
        }
    }

    /** A hit that would kill a playing participant is cancelled and turns into the player being caught. */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onLethalDamage(EntityDamageEvent event) {
        // Lethal means the final damage is at least the current health. With health 4, a final
        // damage of 4 is handled here, while 3.9 returns.
        if (!(event.getEntity() instanceof Player player) || event.getFinalDamage() < player.getHealth()) {
            return;
        }
        Arena arena = plugin.arenas().arenaOf(player);
        if (arena == null || arena.game().state() != GameState.PLAYING) {
            return;
        }
        // The hit is cancelled, so the player never dies from it. The damager is only passed on
        // when Monsters.kindOf recognises it; otherwise both arguments to catchPlayer are null.
        event.setCancelled(true);
        Entity damager = event instanceof EntityDamageByEntityEvent byEntity ? byEntity.getDamager() : null;
        MonsterKind by = damager == null ? null : Monsters.kindOf(damager);
        arena.game().catchPlayer(player, by, by == null ? null : damager);
    }

    /** No drops; next tick the player respawns and is downed where they died, or leaves if not playing. */
    @EventHandler
    public void onDeath(PlayerDeathEvent event) {
        Player player = event.getPlayer();
        Arena arena = plugin.arenas().arenaOf(player);
        if (arena == null) {
            return;
        }
        // Drops and experience are cleared at once. The death location is read now because it is
        // gone once the player respawns.
        event.getDrops().clear();
        event.setDroppedExp(0);
        Location diedAt = player.getLocation();
        // The task runs on the next tick. The player may have logged out, may still be dead, or
        // may have left this arena by then, so each case is checked before acting.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            if (!player.isOnline()) {
                return;
            }
            if (player.isDead()) {
                player.spigot().respawn();
            }
            if (plugin.arenas().arenaOf(player) != arena) {
                return;
            }
            // During play the player is put back where they died and downed with no cause.
            // Otherwise they quit with COMMAND, a reason that sends them back.
            if (arena.game().state() == GameState.PLAYING) {
                player.teleport(diedAt);
                arena.game().down(player, null);
            } else {
                arena.game().quit(player, QuitReason.COMMAND);
            }
        });
    }

    /** Downed players cannot stop spectating. */
    @EventHandler(ignoreCancelled = true)
    public void onStopSpectating(PlayerStopSpectatingEntityEvent event) {
        if (isDown(event.getPlayer())) {
            event.setCancelled(true);
        }
    }

    /** Downed players cannot teleport through spectator mode. */
    @EventHandler(ignoreCancelled = true)
    public void onSpectatorTeleport(PlayerTeleportEvent event) {
        // Only SPECTATE teleports are blocked, so teleports with any other cause still move a
        // downed player.
        if (event.getCause() != PlayerTeleportEvent.TeleportCause.SPECTATE) {
            return;
        }
        if (isDown(event.getPlayer())) {
            event.setCancelled(true);
        }
    }

    private boolean isDown(Player player) {
        Arena arena = plugin.arenas().arenaOf(player);
        return arena != null && arena.game().isDown(player);
    }

    @EventHandler
    public void onRespawn(PlayerRespawnEvent event) {
        // The jump block is applied again one tick after respawning.
        Player player = event.getPlayer();
        // The arena is checked both now and inside the task, since the player may leave or
        // disconnect during that tick.
        if (plugin.arenas().arenaOf(player) != null) {
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                if (player.isOnline() && plugin.arenas().arenaOf(player) != null) {
                    blockJumping(player);
                }
            });
        }
    }

    /**
     * This handler and the four after it cancel inventory use for anyone in an arena, whatever the
     * game state is.
     */
    @EventHandler(ignoreCancelled = true)
    public void onInventoryClick(InventoryClickEvent event) {
        if (event.getWhoClicked() instanceof Player player && plugin.arenas().arenaOf(player) != null) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onInventoryDrag(InventoryDragEvent event) {
        if (event.getWhoClicked() instanceof Player player && plugin.arenas().arenaOf(player) != null) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onSwapHands(PlayerSwapHandItemsEvent event) {
        if (plugin.arenas().arenaOf(event.getPlayer()) != null) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onDrop(PlayerDropItemEvent event) {
        if (plugin.arenas().arenaOf(event.getPlayer()) != null) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onPickup(EntityPickupItemEvent event) {
        if (event.getEntity() instanceof Player player && plugin.arenas().arenaOf(player) != null) {
            event.setCancelled(true);
        }
    }

    /**
     * A projectile counts as a player attack only when its shooter is a Player; an arrow from a
     * skeleton does not.
     */
    private static boolean isPlayerAttack(EntityDamageByEntityEvent event) {
        if (event.getDamager() instanceof Player) {
            return true;
        }
        return event.getDamager() instanceof Projectile projectile && projectile.getShooter() instanceof Player;
    }

    /** Cancels natural and event spawns inside any maze area. */
    @EventHandler(ignoreCancelled = true)
    public void onSpawn(CreatureSpawnEvent event) {
        // Reasons outside BLOCKED_SPAWNS, such as CUSTOM spawns made by plugins, are never
        // cancelled here.
        if (!BLOCKED_SPAWNS.contains(event.getSpawnReason())) {
            return;
        }
        Location at = event.getLocation();
        // Block coordinates of the spawn point are tested against each arena. The first arena that
        // contains them cancels the spawn, and the loop stops.
        for (Arena arena : plugin.arenas().all()) {
            if (arena.inMazeArea(at.getWorld(), at.getBlockX(), at.getBlockY(), at.getBlockZ())) {
                event.setCancelled(true);
                return;
            }
        }
    }
}
