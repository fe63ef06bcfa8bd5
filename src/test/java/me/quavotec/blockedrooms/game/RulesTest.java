/*
 * Tests the two listeners (jobs 21 and 22) through the stand-in server as its start joins it: what
 * the console can cause is driven by its lines, and the events it can't cause are fired at the
 * plug-in with players and entities taken from the host. Carol never joins, so every rule must
 * leave her alone.
 */
package me.quavotec.blockedrooms.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.destroystokyo.paper.event.player.PlayerStopSpectatingEntityEvent;

import io.papermc.paper.event.player.PrePlayerAttackEntityEvent;

import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import me.quavotec.blockedrooms.Host;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.Player;
import org.bukkit.entity.Skeleton;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityCombustEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.EntityTargetEvent;
import org.bukkit.event.entity.EntityTransformEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerArmorStandManipulateEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.EquipmentSlotGroup;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RulesTest {

    /** Settings for a match that starts a second after two players join, with monsters standing still. */
    private static Object[] still(Object... more) {
        Object[] base = {"lobby.countdown-seconds", 1, "monsters.skeletons.wander-speed", 0,
            "monsters.skeletons.chase-speed", 0};
        Object[] all = Arrays.copyOf(base, base.length + more.length);
        System.arraycopy(more, 0, all, base.length, more.length);
        return all;
    }

    @TempDir
    File dir;
    private Host host;

    /** Starts with the bundled config changed by these key/value pairs; sets up "maze"; Carol connects. */
    private void start(File folder, Object... settings) throws Exception {
        YamlConfiguration config = YamlConfiguration.loadConfiguration(new InputStreamReader(
                getClass().getResourceAsStream("/config.yml"), StandardCharsets.UTF_8));
        for (int i = 0; i < settings.length; i += 2) {
            config.set((String) settings[i], settings[i + 1]);
        }
        folder.mkdirs();
        config.save(new File(folder, "config.yml"));
        host = new Host(folder);
        host.run(Host.ARENA);
        host.run("@Carol look");
    }

    @AfterEach
    void stop() {
        host.stop();
    }

    /** Fires the event at the plug-in and tells whether it ended up cancelled. */
    private boolean cancelled(Event event) {
        host.server().getPluginManager().callEvent(event);
        return ((Cancellable) event).isCancelled();
    }

    private Player player(String name) {
        return host.player(name);
    }

    /** The plug-in's entities tagged brooms:key. */
    private List<Entity> tagged(String key) {
        NamespacedKey tag = new NamespacedKey("brooms", key);
        return host.server().getWorld("world").getEntities().stream()
                .filter(e -> e.getPersistentDataContainer().has(tag)).toList();
    }

    /** Alice and Bob join the lobby of maze (2 players start a 30 s countdown), Carol stays out. */
    private void lobby() {
        host.run("@Alice /brooms join maze", "@Bob /brooms join maze");
    }

    /** The lobby, then the countdown runs out and the match starts. */
    private void match() {
        lobby();
        assertTrue(host.run("wait 60").contains("[Alice] Go!"));
    }

    // --- job 21: player rules ---

    @Test
    void inAnArenaPlayersKeepTheirFoodAndItemsAndCantJump() throws Exception {
        start(dir);
        lobby();
        List<Function<Player, Event>> events = List.of(
                p -> new FoodLevelChangeEvent(p, 19),
                InventoryClickEvent::new,
                InventoryDragEvent::new,
                PlayerDropItemEvent::new,
                PlayerSwapHandItemsEvent::new,
                p -> new EntityPickupItemEvent(p, new ItemStack(Material.SNOWBALL)));
        for (Function<Player, Event> event : events) {
            assertTrue(cancelled(event.apply(player("Alice"))));
            assertFalse(cancelled(event.apply(player("Carol"))));
        }
        // food may still go up
        player("Alice").setFoodLevel(10);
        assertFalse(cancelled(new FoodLevelChangeEvent(player("Alice"), 12)));

        assertEquals(0, player("Alice").getAttribute(Attribute.JUMP_STRENGTH).getValue());
        assertEquals(0.42, player("Carol").getAttribute(Attribute.JUMP_STRENGTH).getValue());
        host.run("@Alice /brooms quit");
        assertEquals(0.42, player("Alice").getAttribute(Attribute.JUMP_STRENGTH).getValue());

        // a player joining with leftovers of a game (as after a crash) loses them
        player("Carol").getAttribute(Attribute.JUMP_STRENGTH).addTransientModifier(new AttributeModifier(
                new NamespacedKey("brooms", "no_jump"), -1, AttributeModifier.Operation.MULTIPLY_SCALAR_1,
                EquipmentSlotGroup.ANY));
        host.server().getPluginManager().callEvent(new PlayerJoinEvent(player("Carol")));
        assertEquals(0.42, player("Carol").getAttribute(Attribute.JUMP_STRENGTH).getValue());
    }

    @Test
    void outsidePlayNothingHurtsTheVoidLeadsBackAndADeathLeaves() throws Exception {
        start(dir);
        lobby();
        // a hit in the lobby would be lethal at 1 health
        host.run("@Carol goto 1 100 1", "@Carol attack " + player("Alice").getEntityId());
        assertEquals(1, player("Alice").getHealth());
        host.run("@Alice goto 0 -200 0", "wait 1");
        assertEquals(100, player("Alice").getY());
        assertEquals(1, player("Alice").getHealth());
        assertTrue(host.run("@Alice look").contains("adventure"));

        List<ItemStack> drops = new ArrayList<>(List.of(new ItemStack(Material.SNOWBALL)));
        host.server().getPluginManager().callEvent(new PlayerDeathEvent(player("Bob"), drops, 7));
        assertTrue(drops.isEmpty());
        String out = host.run("wait 1");
        assertTrue(out.contains("[Alice] Bob left the game (1/8).") && out.contains("countdown stopped"), out);
        assertEquals(GameMode.SURVIVAL, player("Bob").getGameMode());

        // natural spawns are kept out of both mazes, not out of the world
        assertTrue(host.run("spawn skeleton 5 65 5").contains("the spawn was cancelled"));
        assertTrue(host.run("spawn skeleton 5 76 5").contains("the spawn was cancelled"));
        assertTrue(host.run("spawn skeleton 5 65 30").contains("spawned skeleton"));
    }

    @Test
    void duringPlayFallsAndPlayersDontHurtButLethalHitsAndDeathsDown() throws Exception {
        start(dir, still());
        host.run("@Dave /brooms join maze");
        match();
        Player alice = player("Alice");
        Location at = alice.getLocation();
        host.run("@Alice goto " + at.getX() + " 70 " + at.getZ());
        String out = host.run("@Alice goto " + at.getX() + " 65 " + at.getZ());
        host.run("@Bob goto " + at.getX() + " 65 " + (at.getZ() + 1));
        out += host.run("@Bob attack " + alice.getEntityId(), "wait 1");
        assertFalse(out.contains("down") || out.contains("caught"), out);
        assertEquals(1, alice.getHealth());

        // a lethal hit is a catch: by a monster, a held totem saves and knocks that monster out
        Skeleton skeleton = (Skeleton) tagged("monster").getFirst();
        host.run("brooms give totem Alice");
        assertTrue(cancelled(new EntityDamageByEntityEvent(skeleton, alice, EntityDamageEvent.DamageCause.ENTITY_ATTACK, 5)));
        assertFalse(skeleton.isValid());
        assertEquals(1, alice.getHealth());
        Player bob = player("Bob");
        assertTrue(cancelled(new EntityDamageEvent(bob, EntityDamageEvent.DamageCause.CUSTOM, 5)));
        assertEquals(1, bob.getHealth());
        assertTrue(host.plugin().arenas().get("maze").game().isDown(bob));
        // downed players can't stop watching their body or teleport as spectators
        assertTrue(cancelled(new PlayerStopSpectatingEntityEvent(bob, bob.getSpectatorTarget())));
        assertTrue(cancelled(new PlayerTeleportEvent(bob, at, at.clone().add(5, 0, 0), PlayerTeleportEvent.TeleportCause.SPECTATE)));
        assertFalse(cancelled(new PlayerTeleportEvent(alice, at, at.clone().add(5, 0, 0), PlayerTeleportEvent.TeleportCause.SPECTATE)));

        // a death is a down where it happened, after a respawn that blocks jumping again
        Player dave = player("Dave");
        Location died = dave.getLocation();
        dave.setHealth(0);
        host.server().getPluginManager().callEvent(new PlayerDeathEvent(dave, new ArrayList<>(), 0));
        out = host.run("wait 2");
        assertTrue(out.contains("Dave respawned") && out.contains("[Bob] Dave is down. 1 still standing."), out);
        assertTrue(tagged("body").stream().anyMatch(body -> body.getLocation().equals(died)));
        assertEquals(0, dave.getAttribute(Attribute.JUMP_STRENGTH).getValue());

        // with pvp on, a player's hit counts like any other
        host.stop();
        start(new File(dir, "pvp"), still("game.pvp", true));
        match();
        at = player("Alice").getLocation();
        out = host.run("@Bob goto " + at.getX() + " 65 " + (at.getZ() + 1), "@Bob attack " + player("Alice").getEntityId());
        assertTrue(out.contains("[Bob] Alice is down. 1 still standing."), out);
    }

    // --- job 22: game entity rules ---

    @Test
    void gameEntitiesAreShieldedAndClicksOnThemGoToTheGame() throws Exception {
        // round 2 of 2 has one skeleton and one armour stand, standing still
        start(dir, still("game.rounds", 2, "game.round-seconds", 5,
                "monsters.spawning.square-blocks-per-monster", 441, "monsters.spawning.armor-stand-share", 1));
        match();
        assertTrue(host.run("wait 100").contains("1 skeletons, 0 mimics, 1 armor stands."));
        Skeleton skeleton = tagged("monster").stream().filter(e -> e instanceof Skeleton s && !s.isInvisible())
                .map(Skeleton.class::cast).findFirst().orElseThrow();
        ArmorStand stand = (ArmorStand) tagged("monster").stream().filter(ArmorStand.class::isInstance).findFirst().orElseThrow();
        World world = host.server().getWorld("world");
        Location outside = new Location(world, 5, 65, 30);
        Skeleton wild = world.spawn(outside, Skeleton.class, null);
        ArmorStand wildStand = world.spawn(outside, ArmorStand.class, null);
        Player alice = player("Alice");
        for (Skeleton mob : List.of(skeleton, wild)) {
            boolean ours = mob == skeleton;
            assertEquals(ours, cancelled(new EntityDamageEvent(mob, EntityDamageEvent.DamageCause.CUSTOM, 5)));
            assertEquals(ours, cancelled(new EntityCombustEvent(mob, 8)));
            assertEquals(ours, cancelled(new EntityTargetEvent(mob, alice)));
            assertEquals(ours, cancelled(new EntityTransformEvent(mob, wild)));
            assertEquals(ours, cancelled(new PlayerInteractEntityEvent(alice, mob, EquipmentSlot.HAND)));
            assertEquals(ours, cancelled(new PrePlayerAttackEntityEvent(alice, mob)));
        }
        assertTrue(cancelled(new PlayerArmorStandManipulateEvent(alice, stand, EquipmentSlot.HAND)));
        assertFalse(cancelled(new PlayerArmorStandManipulateEvent(alice, wildStand, EquipmentSlot.HAND)));

        // a body takes no damage, and only a game's player clicking with the main hand may revive it
        host.run("brooms give revive Bob", "@Alice goto " + skeleton.getX() + " 75 " + skeleton.getZ(), "wait 1");
        assertTrue(host.plugin().arenas().get("maze").game().isDown(alice));
        for (Entity part : tagged("body")) {
            assertTrue(cancelled(new EntityDamageEvent(part, EntityDamageEvent.DamageCause.CUSTOM, 5)));
            assertTrue(cancelled(new PlayerInteractEntityEvent(player("Bob"), part, EquipmentSlot.OFF_HAND)));
            assertTrue(cancelled(new PlayerInteractEntityEvent(player("Carol"), part, EquipmentSlot.HAND)));
        }
        assertTrue(host.plugin().arenas().get("maze").game().isDown(alice));

        // nor does anyone else buy from a barrel
        Entity barrel = tagged("barrel").stream().filter(Interaction.class::isInstance).findFirst().orElseThrow();
        assertTrue(cancelled(new PlayerInteractEntityEvent(player("Carol"), barrel, EquipmentSlot.HAND)));
        assertTrue(cancelled(new PrePlayerAttackEntityEvent(player("Carol"), barrel)));
        assertTrue(cancelled(new PlayerInteractEntityEvent(player("Bob"), barrel, EquipmentSlot.OFF_HAND)));
        assertTrue(barrel.isValid());

        // a shop item is never used the vanilla way, and outside a game not at all
        host.run("brooms give crystal Carol");
        PlayerInteractEvent use = new PlayerInteractEvent(player("Carol"), Action.RIGHT_CLICK_AIR,
                player("Carol").getInventory().getItem(0), EquipmentSlot.HAND);
        host.server().getPluginManager().callEvent(use);
        assertEquals(Event.Result.DENY, use.useItemInHand());
        assertEquals(Material.SUGAR, player("Carol").getInventory().getItem(0).getType());
        assertTrue(player("Carol").getActivePotionEffects().isEmpty());
    }
}
