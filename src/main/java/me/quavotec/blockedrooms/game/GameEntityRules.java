/*
 * Listens to Bukkit events to shield entities this plugin spawned and to hand player clicks on
 * them to the player's Game. Entities are recognised by their tags through Monsters.isOurs,
 * Barrels.isBarrel and Match.BODY_TAG. Vanilla handling is cancelled first, then the game is
 * consulted through gameOf; a player in no game gets the cancellation and nothing else. Shop items
 * are routed through Game.useItem and spent only when it reports them used.
 */
package me.quavotec.blockedrooms.game;

import io.papermc.paper.event.player.PrePlayerAttackEntityEvent;

import me.quavotec.blockedrooms.BlockedRooms;
import me.quavotec.blockedrooms.arena.Arena;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityCombustEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityTargetEvent;
import org.bukkit.event.entity.EntityTransformEvent;
import org.bukkit.event.player.PlayerArmorStandManipulateEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/** Keeps our mobs from taking damage or targeting, and routes clicks on game entities to the game. */
public final class GameEntityRules implements Listener {

    private final BlockedRooms plugin;

    public GameEntityRules(BlockedRooms plugin) {
        this.plugin = plugin;
    }

    /** Keeps our monsters and revive bodies from taking damage. */
    @EventHandler(ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
        // Cancels damage of every cause, so neither players nor the world can hurt them.
        if (Monsters.isOurs(event.getEntity()) || isBody(event.getEntity())) {
            event.setCancelled(true);
        }
    }

    /** Whether the entity is a revive stand-in body. */
    private static boolean isBody(Entity entity) {
        return entity.getPersistentDataContainer().has(Match.BODY_TAG);
    }

    @EventHandler(ignoreCancelled = true)
    public void onCombust(EntityCombustEvent event) {
        // Stops our monsters from catching fire.
        if (Monsters.isOurs(event.getEntity())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onTarget(EntityTargetEvent event) {
        // Stops our monsters from picking targets through vanilla AI.
        if (Monsters.isOurs(event.getEntity())) {
            event.setCancelled(true);
        }
    }

    /** Keeps our mobs from transforming into other mobs. */
    @EventHandler(ignoreCancelled = true)
    public void onTransform(EntityTransformEvent event) {
        if (Monsters.isOurs(event.getEntity())) {
            event.setCancelled(true);
        }
    }

    /** Keeps players from manipulating our armor stands. */
    @EventHandler(ignoreCancelled = true)
    public void onArmorStand(PlayerArmorStandManipulateEvent event) {
        // Covers armor stands that Monsters.isOurs recognises.
        if (Monsters.isOurs(event.getRightClicked())) {
            event.setCancelled(true);
        }
    }

    /** Right-clicks open a match barrel, revive a downed player, or are denied outright. */
    @EventHandler
    public void onRightClick(PlayerInteractEntityEvent event) {
        Entity entity = event.getRightClicked();
        Game game = gameOf(event.getPlayer());
        // The interact event can fire once per hand; actions run only for the main hand so one
        // click never acts twice.
        boolean mainHand = event.getHand() == EquipmentSlot.HAND;
        // A right-click on one of our monsters is simply denied.
        if (Monsters.isOurs(entity)) {
            event.setCancelled(true);
        } else if (isBody(entity)) {
            event.setCancelled(true);
            // Bodies are revived only from the main hand and only by players in a game.
            if (mainHand && game != null) {
                game.revive(event.getPlayer(), entity);
            }
        } else if (Barrels.isBarrel(entity)) {
            // cancelled for either hand; only the main hand opens the barrel
            event.setCancelled(true);
            if (mainHand && game != null) {
                game.clickBarrel(event.getPlayer(), entity);
            }
        }
    }

    /** Left-clicks open a barrel, or try to slay one of our monsters. */
    @EventHandler
    public void onLeftClick(PrePlayerAttackEntityEvent event) {
        Entity attacked = event.getAttacked();
        Game game = gameOf(event.getPlayer());
        // Barrels are checked before monsters; a left-click opens a barrel with no hand check.
        if (Barrels.isBarrel(attacked)) {
            event.setCancelled(true);
            if (game != null) {
                game.clickBarrel(event.getPlayer(), attacked);
            }
        } else if (Monsters.isOurs(attacked)) {
            // our mobs are immortal: only a wooden sword may slay one
            event.setCancelled(true);
            if (game != null) {
                // The event stays cancelled whether or not the slay succeeds.
                game.slay(event.getPlayer(), attacked);
            }
        }
    }

    /** Right-clicking a held shop item uses it; the vanilla use is denied and the item is spent by hand. */
    @EventHandler(priority = EventPriority.LOW)
    public void onUse(PlayerInteractEvent event) {
        // Only right-clicks use items.
        if (event.getAction() != Action.RIGHT_CLICK_AIR && event.getAction() != Action.RIGHT_CLICK_BLOCK) {
            return;
        }
        // With no hand there is no slot to spend from.
        if (event.getHand() == null) {
            return;
        }
        ShopItem item = ShopItem.of(event.getItem());
        if (item == null) {
            return;
        }
        // The vanilla use is denied for every shop item, even for players outside any game.
        event.setUseItemInHand(Event.Result.DENY);

        Player player = event.getPlayer();
        Game game = gameOf(player);
        if (game != null && game.useItem(player, item)) {
            // The stack is read again from the hand that clicked, and one item is spent from that
            // same slot.
            ItemStack stack = player.getInventory().getItem(event.getHand());
            player.getInventory().setItem(event.getHand(), stack.subtract());
        }
    }

    private Game gameOf(Player player) {
        // Players in no arena have no game.
        Arena arena = plugin.arenas().arenaOf(player);
        return arena == null ? null : arena.game();
    }
}
