/*
 * Tests a match (jobs 14 to 20) through the stand-in server as its start joins it: the lobby counts
 * down, both mazes are built over ticks and players act by console lines. Layouts, spawn cells and
 * puffs are random, so the tests find the entities through the world and move players to them.
 * Monsters stand still (speed 0) unless a test needs them to move.
 */
package me.quavotec.blockedrooms.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import me.quavotec.blockedrooms.Host;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Mannequin;
import org.bukkit.entity.Player;
import org.bukkit.entity.Pose;
import org.bukkit.entity.Skeleton;
import org.bukkit.entity.TextDisplay;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MatchTest {

    /** Short, still matches: the settings every test starts from. */
    private static final Object[] BASE = {"lobby.countdown-seconds", 1, "maze.cooldown-seconds", 0,
        "game.rebuild-after-seconds", 0, "game.rounds", 2, "game.round-seconds", 60,
        "monsters.skeletons.wander-speed", 0, "monsters.skeletons.chase-speed", 0};

    @TempDir
    File dir;
    private Host host;

    @AfterEach
    void stop() {
        if (host != null) {
            host.stop();
        }
    }

    /** Writes config.yml (the bundled one with BASE and these key/value pairs), starts, sets up "maze". */
    private void start(File folder, int minPlayers, Object... settings) throws Exception {
        YamlConfiguration config = YamlConfiguration.loadConfiguration(new InputStreamReader(
                getClass().getResourceAsStream("/config.yml"), StandardCharsets.UTF_8));
        for (Object[] pairs : new Object[][]{BASE, settings}) {
            for (int i = 0; i < pairs.length; i += 2) {
                config.set((String) pairs[i], pairs[i + 1]);
            }
        }
        folder.mkdirs();
        config.save(new File(folder, "config.yml"));
        host = new Host(folder);
        host.run(Arrays.copyOf(Host.ARENA, 3));
        host.run("brooms minplayers " + minPlayers, Host.ARENA[3]);
    }

    /** The players join, the countdown runs out and two seconds of round one pass. */
    private String play(String... names) {
        for (String name : names) {
            host.run("@" + name + " /brooms join maze");
        }
        return host.run("wait 40");
    }

    private World world() {
        return host.server().getWorld("world");
    }

    private Player player(String name) {
        return host.player(name);
    }

    private Game game() {
        return host.plugin().arenas().get("maze").game();
    }

    /** Entities carrying the plug-in's tag brooms:key. */
    private List<Entity> tagged(String key) {
        NamespacedKey tag = new NamespacedKey("brooms", key);
        return world().getEntities().stream().filter(e -> e.getPersistentDataContainer().has(tag)).toList();
    }

    /** The monsters' skeletons (every monster has one), visible or not. */
    private List<Skeleton> skeletons() {
        return tagged("monster").stream().filter(Skeleton.class::isInstance).map(Skeleton.class::cast).toList();
    }

    private String goTo(String name, Location at) {
        return goTo(name, at.getX(), at.getZ());
    }

    /** Moves the player onto the floor of the layer they are in, at x z. */
    private String goTo(String name, double x, double z) {
        return host.run(String.format(Locale.ROOT, "@%s goto %.3f %.3f %.3f", name, x, player(name).getY(), z));
    }

    private static double flat(Location a, Location b) {
        return Math.hypot(a.getX() - b.getX(), a.getZ() - b.getZ());
    }

    /** Whether the spot is farther than the given distance from every monster. */
    private boolean clearOfMonsters(Location at, double distance) {
        return skeletons().stream().allMatch(s -> flat(s.getLocation(), at) > distance);
    }

    // --- job 14: a match, round shifts, the last round, everyone down ---

    @Test
    void matchSpreadsPlayersShiftsEveryRoundAndLetsTheStandingWin() throws Exception {
        start(dir, 2, "game.round-seconds", 5, "game.rebuild-after-seconds", 2);
        String out = play("Alice", "Bob");
        assertTrue(out.contains("[Alice] Go!") && out.contains("[Bob] Go!"), out);
        assertTrue(out.contains("[Bob] Round 1 of 2 - monsters in the maze: 1"), out);
        Location alice = player("Alice").getLocation();
        Location bob = player("Bob").getLocation();
        for (Location at : List.of(alice, bob)) {
            // on the floor of the player maze, at a cell centre (cells 3 wide behind 1-wide walls)
            assertEquals(65, at.getY());
            assertEquals(2.5, at.getX() % 4);
            assertEquals(2.5, at.getZ() % 4);
        }
        assertNotEquals(0, flat(alice, bob));
        assertEquals(1, skeletons().size());

        out = host.run("wait 100");
        assertTrue(out.contains("[Alice] title: Maze shift! | Round 2 of 2"), out);
        // the maze just left is rebuilt 2 s after the shift
        assertFalse(out.contains("The original maze in arena maze built"), out);
        assertTrue(host.run("wait 60").contains("[BlockedRooms] INFO: The original maze in arena maze built"));
        // the clone maze lies above: floor 74; a cell centre stays open in every layout
        assertEquals(75, player("Alice").getY());
        assertEquals(0, flat(alice, player("Alice").getLocation()));
        assertEquals(1, skeletons().size());
        assertEquals(75, skeletons().getFirst().getY());

        out = host.run("wait 60");
        assertTrue(out.contains("[Alice] You survived all 2 rounds") && out.contains("[Bob] title: You win!"), out);
        assertEquals(GameMode.SURVIVAL, player("Bob").getGameMode());
        assertEquals(64, player("Bob").getY());
        assertTrue(world().getEntities().stream().allMatch(Player.class::isInstance));
        assertEquals(GameState.WAITING, game().state());
        out = host.run("brooms list", "@Alice /brooms join maze", "@Bob /brooms join maze");
        assertTrue(out.contains("maze waiting 0/8") && out.contains("[Bob] Enough players!"), out);
    }

    @Test
    void lateRebuildDelaysTheShiftAndDownedPlayersLoseAtTheEnd() throws Exception {
        start(dir, 2, "game.rounds", 3, "game.round-seconds", 5, "game.rebuild-after-seconds", 30);
        play("Alice", "Bob");
        String out = goTo("Bob", skeletons().getFirst().getLocation()) + host.run("wait 1");
        assertTrue(out.contains("[Alice] Bob was caught by a skeleton. 1 still standing."), out);
        Entity body = tagged("body").stream().filter(Mannequin.class::isInstance).findFirst().orElseThrow();
        Entity hitbox = tagged("body").stream().filter(Interaction.class::isInstance).findFirst().orElseThrow();

        out = host.run("wait 100");
        assertTrue(out.contains("[Bob] title: Maze shift! | Round 2 of 3"), out);
        // the body moved into the clone, and Bob's camera with it
        assertEquals(75, body.getY());
        assertEquals(body.getLocation(), hitbox.getLocation());
        assertEquals(body, player("Bob").getSpectatorTarget());
        assertEquals(75, player("Bob").getY());

        // the original maze is rebuilt only 30 s after the shift: round 2 ends first and waits for it
        out = host.run("wait 150");
        int built = out.indexOf("The original maze in arena maze built");
        assertTrue(out.indexOf("basedrum") < built && built < out.indexOf("Round 3 of 3"), out);
        assertEquals(65, player("Alice").getY());
        assertEquals(65, body.getY());

        out = host.run("wait 120");
        assertTrue(out.contains("[Bob] The game is over. Winners: Alice"), out);
        assertTrue(out.contains("[Alice] You survived all 3 rounds"), out);
        assertFalse(out.contains("[Bob] You survived"), out);
        assertFalse(body.isValid());
        assertEquals(GameMode.SURVIVAL, player("Bob").getGameMode());
    }

    @Test
    void everyoneDownEndsTheMatchForAll() throws Exception {
        // the skeleton wanders (blind, so it never stops to chase) until Alice walks into it
        start(dir, 1, "monsters.skeletons.wander-speed", 0.9, "monsters.sight-range", 0);
        play("Alice");
        Skeleton skeleton = skeletons().getFirst();
        Location spawned = skeleton.getLocation();
        host.run("wait 20");
        assertTrue(flat(spawned, skeleton.getLocation()) > 1);
        String out = goTo("Alice", skeleton.getLocation()) + host.run("wait 1");
        assertTrue(out.contains("[Alice] Alice was caught by a skeleton. 0 still standing."), out);
        assertTrue(out.contains("[Alice] Everyone is down. The maze wins this time!"), out);
        assertFalse(out.contains("You survived"), out);
        assertEquals(GameState.WAITING, game().state());
        assertEquals(GameMode.SURVIVAL, player("Alice").getGameMode());
        assertTrue(world().getEntities().stream().allMatch(Player.class::isInstance));
        assertEquals(20, player("Alice").getHealth());
    }

    // --- job 15: millet puffs ---

    /** A puff away from every monster and from the player, as its display. */
    private ItemDisplay freePuff() {
        Location alice = player("Alice").getLocation();
        return tagged("puff").stream().map(ItemDisplay.class::cast)
                .filter(p -> flat(p.getLocation(), alice) > 2 && clearOfMonsters(p.getLocation(), 2))
                .findFirst().orElseThrow();
    }

    @Test
    void standingByAPuffCollectsItWithinItsReach() throws Exception {
        start(dir, 1, "millet-puffs.big-chance", 0);
        play("Alice");
        // the puff in the middle of the start cell is taken at once
        assertEquals(1, game().points(player("Alice")));
        ItemDisplay puff = freePuff();
        assertEquals(Material.SNOWBALL, puff.getItemStack().getType());
        Location at = puff.getLocation();
        // out of a small puff's reach (0.6), then above the floor, then within reach
        goTo("Alice", at.getX() + 0.65, at.getZ());
        host.run("wait 1");
        host.run(String.format(Locale.ROOT, "@Alice goto %.2f 68 %.2f", at.getX(), at.getZ()));
        host.run("wait 1");
        assertTrue(puff.isValid());
        assertEquals(1, game().points(player("Alice")));
        host.run(String.format(Locale.ROOT, "@Alice goto %.2f 65 %.2f", at.getX() + 0.55, at.getZ()));
        String out = host.run("wait 1");
        assertTrue(out.contains("[Alice] sound entity.generic.eat"), out);
        assertFalse(puff.isValid());
        assertEquals(2, game().points(player("Alice")));
        host.stop();

        // big puffs: worth big-points and reached from farther away
        start(new File(dir, "big"), 1, "millet-puffs.big-chance", 1, "millet-puffs.big-points", 5);
        play("Alice");
        assertEquals(5, game().points(player("Alice")));
        puff = freePuff();
        assertEquals(Material.SNOW_BLOCK, puff.getItemStack().getType());
        goTo("Alice", puff.getX(), puff.getZ() + 0.65);
        host.run("wait 1");
        assertFalse(puff.isValid());
        assertEquals(10, game().points(player("Alice")));
    }

    // --- job 16: barrels ---

    @Test
    void clickingABarrelBuysItsItemWhenAffordableAndTheHotbarHasRoom() throws Exception {
        // every barrel holds a crystal for 10 points, and a puff gives 10
        start(dir, 1, "millet-puffs.big-chance", 0, "millet-puffs.points", 10, "barrels.items.crystal.price", 10,
                "barrels.items.energy-shot.weight", 0, "barrels.items.teleporter.weight", 0,
                "barrels.items.revive.weight", 0, "barrels.items.totem.weight", 0,
                "barrels.items.wooden-sword.weight", 0, "barrels.items.backshroom.weight", 0);
        play("Alice");
        assertEquals(10, game().points(player("Alice")));
        List<Entity> barrels = tagged("barrel").stream().filter(Interaction.class::isInstance)
                .filter(b -> clearOfMonsters(b.getLocation(), 2)).toList();
        Entity first = barrels.get(0);
        Entity second = barrels.get(1);
        assertTrue(tagged("barrel").stream().anyMatch(e -> e instanceof TextDisplay label
                && flat(label.getLocation(), first.getLocation()) == 0
                && PlainTextComponentSerializer.plainText().serialize(label.text()).equals("Speed Crystal II - 10 points")));
        int parts = tagged("barrel").size();
        for (int slot = 0; slot < 9; slot++) {
            host.run("brooms give crystal Alice");
        }
        goTo("Alice", first.getX() + 1, first.getZ());
        String out = host.run("@Alice click " + first.getEntityId());
        assertTrue(out.contains("[Alice] Your hotbar is full."), out);
        assertTrue(first.isValid());
        assertEquals(10, game().points(player("Alice")));

        host.run("@Alice slot 4", "@Alice use");
        out = host.run("@Alice click " + first.getEntityId());
        assertTrue(out.contains("[Alice] Bought Speed Crystal II for 10 points. (0 left)"), out);
        assertFalse(first.isValid());
        assertEquals(0, game().points(player("Alice")));
        assertEquals(ShopItem.CRYSTAL, item(4));
        assertEquals(parts - 3, tagged("barrel").size());

        // a left-click buys too, at the price checked against the points left
        goTo("Alice", second.getX() + 1, second.getZ());
        out = host.run("@Alice attack " + second.getEntityId());
        assertTrue(out.contains("[Alice] Speed Crystal II costs 10 points; you have 0."), out);
        assertTrue(second.isValid());
    }

    // --- job 17: items ---

    /** The shop item in Alice's hotbar slot, or null. */
    private ShopItem item(int slot) {
        return ShopItem.of(player("Alice").getInventory().getItem(slot));
    }

    /** Gives Alice the item, holds it and uses it; returns what that printed. */
    private String use(String id) {
        host.run("brooms give " + id + " Alice");
        int slot = 0;
        while (item(slot) == null || !item(slot).id().equals(id)) {
            slot++;
        }
        return host.run("@Alice slot " + slot, "@Alice use");
    }

    @Test
    void eachItemWorksWhenUsedAndIsSpent() throws Exception {
        start(dir, 1, "barrels.items.backshroom.seconds", 1);
        play("Alice");
        Player alice = player("Alice");
        String out = use("crystal");
        assertTrue(out.contains("[Alice] Speed II for 10 seconds!"), out);
        PotionEffect speed = alice.getPotionEffect(PotionEffectType.SPEED);
        assertEquals(1, speed.getAmplifier());
        assertEquals(200, speed.getDuration());

        out = use("energy-shot");
        assertTrue(out.contains("[Alice] Full stamina for 15 seconds!"), out);
        host.run("@Alice sprint on", "wait 120");
        assertTrue(alice.isSprinting());
        assertEquals(20, alice.getFoodLevel());
        assertEquals(1f, alice.getExp());
        assertEquals(9, alice.getLevel());
        host.run("@Alice sprint off");

        Location from = alice.getLocation();
        use("teleporter");
        Location to = alice.getLocation();
        assertEquals(2.5, to.getX() % 4);
        assertEquals(2.5, to.getZ() % 4);
        assertTrue(flat(from, to) >= 4);
        assertTrue(clearOfMonsters(to, 7.99));
        for (int slot = 0; slot < 9; slot++) {
            assertNull(item(slot));
        }

        // totem, sword and revive aren't used by a right-click and stay
        host.run("brooms give totem Alice", "brooms give wooden-sword Alice", "brooms give revive Alice");
        for (int slot = 0; slot < 3; slot++) {
            host.run("@Alice slot " + slot, "@Alice use");
            assertEquals(List.of(ShopItem.TOTEM, ShopItem.WOODEN_SWORD, ShopItem.REVIVE).get(slot), item(slot));
        }
        // the sword knocks a monster out and breaks; without it an attack does nothing
        Skeleton skeleton = skeletons().getFirst();
        goTo("Alice", skeleton.getX() + 1.5, skeleton.getZ());
        host.run("@Alice slot 0", "@Alice attack " + skeleton.getEntityId());
        assertTrue(skeleton.isValid());
        out = host.run("@Alice slot 1", "@Alice attack " + skeleton.getEntityId());
        assertTrue(out.contains("[Alice] Your sword knocked out the skeleton!"), out);
        assertFalse(skeleton.isValid());
        assertEquals(1, skeletons().size());
        assertNull(item(1));

        // the backshroom protects for its second; then the held totem saves and knocks out the monster
        skeleton = skeletons().getFirst();
        out = use("backshroom");
        assertTrue(out.contains("[Alice] Monsters can't catch you for 1 seconds"), out);
        assertEquals(4, alice.getPotionEffect(PotionEffectType.RESISTANCE).getAmplifier());
        assertEquals(120, alice.getPotionEffect(PotionEffectType.DARKNESS).getDuration());
        goTo("Alice", skeleton.getLocation());
        out = host.run("@Alice slot 0", "wait 19");
        assertFalse(out.contains("totem"), out);
        out = host.run("wait 2");
        assertTrue(out.contains("[Alice] Your totem saved you and knocked out the skeleton!"), out);
        assertFalse(skeleton.isValid());
        assertNull(item(0));
        // grace after the save: 30 ticks standing on the new monster
        goTo("Alice", skeletons().getFirst().getLocation());
        assertFalse(host.run("wait 25").contains("caught"));
        assertTrue(host.run("wait 10").contains("[Alice] Alice was caught by a skeleton."));
    }

    // --- job 18: monsters ---

    private List<Entity> ofKind(MonsterKind kind) {
        NamespacedKey tag = new NamespacedKey("brooms", "monster");
        return tagged("monster").stream().filter(e -> !(e instanceof Skeleton)
                && kind.name().equals(e.getPersistentDataContainer().get(tag, PersistentDataType.STRING))).toList();
    }

    /** Whether the name is the other with one letter changed. */
    private static boolean misspelt(String name, String of) {
        int differ = 0;
        for (int i = 0; i < of.length() && name.length() == of.length(); i++) {
            differ += name.charAt(i) == of.charAt(i) ? 0 : 1;
        }
        return differ == 1;
    }

    @Test
    void roundsSpawnTheirPlannedMonstersWhichCatchByTheirKind() throws Exception {
        start(dir, 2, "game.rounds", 3, "game.round-seconds", 5,
                "monsters.spawning.square-blocks-per-monster", 100);
        // 441 square blocks: 4 monsters in round 1, growing to 9 by round 3, mimics and stands from round 2
        String out = play("Alice", "Bob") + host.run("wait 100", "wait 20");
        assertTrue(out.contains("Round 1 in arena maze: 4 skeletons, 0 mimics, 0 armor stands."), out);
        assertTrue(out.contains("Round 2 in arena maze: 4 skeletons, 2 mimics, 1 armor stands."), out);
        assertEquals(7, skeletons().size());
        assertEquals(3, skeletons().stream().filter(Skeleton::isInvisible).count());
        List<Entity> mimics = ofKind(MonsterKind.MIMIC);
        assertEquals(2, mimics.size());
        for (Entity mimic : mimics) {
            assertTrue(mimic instanceof Mannequin);
            assertTrue(misspelt(mimic.getName(), "Alice") || misspelt(mimic.getName(), "Bob"), mimic.getName());
        }
        ArmorStand stand = (ArmorStand) ofKind(MonsterKind.ARMOR_STAND).getFirst();
        assertEquals(Material.SKELETON_SKULL, stand.getEquipment().getHelmet().getType());

        out = goTo("Alice", mimics.getFirst().getLocation()) + goTo("Bob", stand.getLocation()) + host.run("wait 1");
        assertTrue(out.contains("[Alice] Alice was fooled by a mimic. 1 still standing."), out);
        assertTrue(out.contains("[Alice] Bob was caught by an armour stand. 0 still standing."), out);
    }

    @Test
    void armourStandsFreezeWhileWatchedAndHuntOtherwise() throws Exception {
        // round 2 of 2 spawns one skeleton and one armour stand; monsters only move to chase
        start(dir, 1, "game.round-seconds", 5, "monsters.skeletons.chase-speed", 1.25,
                "monsters.spawning.square-blocks-per-monster", 441, "monsters.spawning.armor-stand-share", 1);
        play("Alice");
        String out = host.run("wait 120");
        assertTrue(out.contains("Round 2 in arena maze: 1 skeletons, 0 mimics, 1 armor stands."), out);
        Entity stand = ofKind(MonsterKind.ARMOR_STAND).getFirst();
        Skeleton carrier = skeletons().stream().filter(Skeleton::isInvisible).findFirst().orElseThrow();
        Location at = carrier.getLocation();
        // a backshroom keeps Alice from being caught; she stands 1.4 blocks east in its cell, looking at it
        use("backshroom");
        host.run(String.format(Locale.ROOT, "@Alice goto %.1f 75 %.1f 90 0", at.getX() + 1.4, at.getZ()));
        host.run("wait 20");
        assertEquals(at, carrier.getLocation());
        host.run(String.format(Locale.ROOT, "@Alice goto %.1f 75 %.1f -90 0", at.getX() + 1.4, at.getZ()));
        host.run("wait 10");
        assertTrue(carrier.getX() > at.getX() + 0.5);
        assertEquals(carrier.getX(), stand.getX());
    }

    // --- job 19: stamina ---

    @Test
    void sprintingDrainsStaminaUntilRestUnlocksIt() throws Exception {
        start(dir, 1);
        play("Alice");
        Player alice = player("Alice");
        // 5 s of sprint: 100 ticks
        host.run("@Alice sprint on", "wait 95");
        assertTrue(alice.isSprinting());
        assertEquals(20, alice.getFoodLevel());
        assertEquals(0.05f, alice.getExp(), 0.011f);
        host.run("wait 5");
        assertFalse(alice.isSprinting());
        assertEquals(6, alice.getFoodLevel());
        assertEquals(0f, alice.getExp());
        assertTrue(host.run("@Alice sprint on").contains("[Alice] can't sprint: food 6"));
        // 1 s of rest, then the bar refills (6 s for all of it) to 0.2 before sprinting unlocks
        host.run("wait 40");
        assertEquals(6, alice.getFoodLevel());
        assertEquals(0.17f, alice.getExp(), 0.011f);
        host.run("wait 6");
        assertEquals(20, alice.getFoodLevel());
        assertFalse(host.run("@Alice sprint on").contains("can't sprint"));
        assertTrue(alice.isSprinting());
    }

    // --- job 20: down and revive ---

    @Test
    void aCaughtPlayerLiesAsABodyUntilATeammateWithAPotionRevivesThem() throws Exception {
        start(dir, 2);
        play("Alice", "Bob");
        Skeleton skeleton = skeletons().getFirst();
        String out = goTo("Alice", skeleton.getLocation()) + host.run("wait 1");
        assertTrue(out.contains("[Alice] title: Caught! | Round 1 of 2 - a teammate can revive you"), out);
        Player alice = player("Alice");
        Mannequin body = (Mannequin) tagged("body").stream().filter(Mannequin.class::isInstance).findFirst().orElseThrow();
        Entity hitbox = tagged("body").stream().filter(Interaction.class::isInstance).findFirst().orElseThrow();
        assertEquals("Alice", body.getName());
        assertEquals(Pose.SLEEPING, body.getPose());
        assertEquals(GameMode.SPECTATOR, alice.getGameMode());
        assertEquals(body, alice.getSpectatorTarget());
        assertTrue(game().isDown(alice));

        goTo("Bob", body.getX() + 2, body.getZ());
        host.run("brooms give crystal Bob", "brooms give revive Bob");
        out = host.run("@Bob click " + hitbox.getEntityId());
        assertTrue(out.contains("[Bob] Hold a revive potion in your main hand to bring them back."), out);
        assertTrue(body.isValid());
        out = host.run("@Bob slot 1", "@Bob click " + body.getEntityId());
        assertTrue(out.contains("[Alice] Bob revived Alice!") && out.contains("[Alice] title: Revived! | by Bob"), out);
        assertFalse(body.isValid() || hitbox.isValid());
        assertEquals(GameMode.ADVENTURE, alice.getGameMode());
        assertEquals(0, flat(alice.getLocation(), skeleton.getLocation()));
        assertNull(ShopItem.of(player("Bob").getInventory().getItem(1)));
        assertFalse(game().isDown(alice));
        // brief grace on her feet, even on the monster
        assertFalse(host.run("wait 25").contains("caught"));
        assertTrue(host.run("wait 10").contains("[Bob] Alice was caught by a skeleton."));
    }
}
