/*
 * Runs one match in an arena: start places players on shuffled cells of maze layer 0 and starts a
 * per-tick task, while tickSecond counts each round down and shifts everyone into the other layer
 * once it is ready. The two layers alternate: after a shift the layer just left is rebuilt,
 * immediately or after a delay, so it is ready for the next shift. The tick task drives stamina,
 * puff pickups and monster catches, and a catch becomes a downed body unless grace or a held totem
 * prevents it. Points, stamina bars, downed bodies and grace deadlines are all keyed by player
 * UUID and dropped per player by forget or all at once by stop.
 */
package me.quavotec.blockedrooms.game;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import me.quavotec.blockedrooms.BlockedRooms;
import me.quavotec.blockedrooms.Messages;
import me.quavotec.blockedrooms.Settings;
import me.quavotec.blockedrooms.arena.Arena;
import me.quavotec.blockedrooms.maze.ChunkTickets;
import me.quavotec.blockedrooms.maze.MazeGeometry;
import me.quavotec.blockedrooms.maze.MazeLayout;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;

import org.bukkit.EntityEffect;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.Mannequin;
import org.bukkit.entity.Player;
import org.bukkit.entity.Pose;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitTask;

/**
 * One running game in an arena: rounds, maze shifts, spawns, downs and revives.
 *
 * <p>Rounds alternate between two mazes. The unused one is rebuilt, and on each shift players
 * and downed bodies are teleported into it.
 */
final class Match {

    /** Marks downed bodies and their hitboxes. */
    static final NamespacedKey BODY_TAG = new NamespacedKey("brooms", "body");

    /**
     * Fade in over 250 ms, stay for 2 s, fade out over 750 ms; shared by the maze-shift and win
     * titles.
     */
    private static final Title.Times TITLE_TIMES = Title.Times.times(
            Duration.ofMillis(250), Duration.ofSeconds(2), Duration.ofMillis(750));

    /** Food level set once stamina runs out, low enough that the player can't sprint. */
    private static final int NO_SPRINT_FOOD = 6;

    /** How long a revive or a totem save protects the player from monsters, in ticks. */
    private static final int GRACE_TICKS = 30;

    /** Horizontal distance to the nearest monster a teleport-node target must keep. */
    private static final double TELEPORT_SAFE_DISTANCE = 8;

    private final BlockedRooms plugin;
    private final Game game;
    private final Mazes mazes;
    private final Settings settings;
    private final Monsters monsters;
    private final ShopItems shopItems;
    private final World world;

    private final Puffs puffs = new Puffs();
    private final Barrels barrels = new Barrels();
    /**
     * Points per player, added to by puff pickups and reduced by barrel purchases; a player with
     * no entry has 0.
     */
    private final Map<UUID, Integer> points = new HashMap<>();
    /**
     * Created lazily by stamina(player); removing an entry makes the player start again with a
     * fresh bar.
     */
    private final Map<UUID, StaminaBar> stamina = new HashMap<>();
    /**
     * A player is downed exactly while they have an entry here; standing() and isDown both read
     * this map.
     */
    private final Map<UUID, Down> downed = new HashMap<>();

    /** The game tick until which a player is protected from monsters. */
    private final Map<UUID, Integer> grace = new HashMap<>();

    /** One downed player: the mannequin body plus the interaction entity that is clickable. */
    private record Down(Mannequin body, Interaction hitbox) {

        void remove() {
            body.remove();
            hitbox.remove();
        }
    }
    /**
     * Shared by the cell shuffles and the spawn-facing choice.
     */
    private final Random random = new Random();

    /**
     * Acquired in start and released in stop; between the two the maze chunks stay loaded.
     */
    private ChunkTickets.Lease chunks;
    private BukkitTask ticker;
    /** Game ticks since the match started. */
    private int ticks;
    private int round;
    private int secondsLeft;
    /** Index of the maze layer players are currently in. */
    private int active = Mazes.ORIGINAL;
    /**
     * Seconds until the unused layer is rebuilt; -1 means no rebuild is pending.
     */
    private int rebuildIn = -1;
    /**
     * Once set, tick and tickSecond return at once, and clickBarrel refuses purchases.
     */
    private boolean over;

    Match(BlockedRooms plugin, Game game, Arena arena, Mazes mazes) {
        this.plugin = plugin;
        this.game = game;
        this.mazes = mazes;
        this.settings = plugin.settings();
        this.monsters = new Monsters(settings.monsters());
        this.shopItems = plugin.shopItems();
        this.world = arena.world();
    }

    /** Teleports everyone in, fills their stamina display and starts round one. */
    void start(List<Player> players) {
        // Keep the maze chunks loaded while the match runs.
        MazeGeometry geometry = mazes.geometry(Mazes.ORIGINAL);
        MazeLayout maze = mazes.layout(Mazes.ORIGINAL);
        // Geometry of layer 0 alone decides which chunks are held.
        chunks = plugin.chunkTickets().acquire(world, geometry);

        // Spread the players over shuffled cells in the first layer.
        List<int[]> cells = new ArrayList<>();
        for (int cx = 0; cx < geometry.cellsX(); cx++) {
            for (int cz = 0; cz < geometry.cellsZ(); cz++) {
                cells.add(new int[]{cx, cz});
            }
        }
        Collections.shuffle(cells, random);

        int next = 0;
        for (Player player : players) {
            // The modulo reuses cells when there are more players than cells, e.g. with 3 cells a
            // fourth player lands on the first player's cell.
            int[] cell = cells.get(next++ % cells.size());
            player.setLevel(0);
            // Level 0 and a full XP bar are the display of full stamina with no Energy Shot boost.
            player.setExp(1f);
            player.teleport(spawnPoint(geometry, maze, cell[0], cell[1]));
            plugin.messages().send(player, "game-started");
            player.playSound(player, Sound.ENTITY_SKELETON_AMBIENT, 1f, 0.8f);
        }

        // The first layer is occupied now.
        mazes.markUsed(Mazes.ORIGINAL);

        round = 1;
        secondsLeft = settings.roundSeconds();
        startRound(players);

        // Runs tick every server tick, starting one tick from now; tickSecond is not scheduled
        // here.
        ticker = plugin.getServer().getScheduler().runTaskTimer(plugin, this::tick, 1L, 1L);
    }

    /** A spot at the centre of a cell, facing an open passage. */
    private Location spawnPoint(MazeGeometry geometry, MazeLayout maze, int cx, int cz) {
        // Yaw 0 faces south (+Z), 90 west, 180 north and -90 east, so each open side adds the yaw
        // that looks down that passage.
        List<Float> yaws = new ArrayList<>();
        if (maze.isOpenSouth(cx, cz)) {
            yaws.add(0f);
        }
        if (maze.isOpenWest(cx, cz)) {
            yaws.add(90f);
        }
        if (maze.isOpenNorth(cx, cz)) {
            yaws.add(180f);
        }
        if (maze.isOpenEast(cx, cz)) {
            yaws.add(-90f);
        }
        // A cell with no open side falls back to facing south.
        float yaw = yaws.isEmpty() ? 0f : yaws.get(random.nextInt(yaws.size()));
        // floorY() + 1 puts the feet on the floor blocks.
        return new Location(world, geometry.cellCenterX(cx), geometry.floorY() + 1, geometry.cellCenterZ(cz), yaw, 0f);
    }

    /** Scatters pickups and spawns the monsters for a fresh round. */
    private void startRound(List<Player> players) {
        MazeGeometry geometry = mazes.geometry(active);
        MazeLayout maze = mazes.layout(active);

        Settings.PickupSettings pickups = settings.pickups();
        // Puffs are spawned first because the barrel placement below receives puffs.columns() for
        // this round.
        puffs.spawn(world, geometry, maze, pickups.bigPuffChance());
        barrels.spawn(shopItems.pick(pickups.barrels()), world, geometry, maze, puffs.columns(), players,
                item -> plugin.messages().get("barrel-label",
                        Messages.ph("name", shopItems.name(item)), Messages.ph("price", pickups.offer(item).price())));

        // Widened to long before multiplying so a large arena can't overflow int.
        long area = (long) geometry.sizeX() * geometry.sizeZ();
        // The monster mix depends on floor area, the current round and the total number of rounds.
        SpawnPlan plan = SpawnPlan.forRound(area, round, settings.rounds(), settings.monsters().spawning());
        monsters.spawnRound(world, geometry, maze, players, plan);

        plugin.getLogger().info("Round " + round + " in arena " + game.arenaName() + ": "
                + plan.skeletons() + " skeletons, " + plan.mimics() + " mimics, " + plan.armorStands() + " armor stands.");

        // The round message goes to every online player, downed ones included, while monsters are
        // spawned using only the players passed in.
        for (Player player : game.onlinePlayers()) {
            plugin.messages().send(player, "round-started",
                    Messages.ph("round", round), Messages.ph("rounds", settings.rounds()),
                    Messages.ph("monsters", plan.total()));
        }
    }

    /** Runs every game tick while the match is alive. */
    private void tick() {
        if (over) {
            return;
        }
        // The tick counter is the clock that the grace deadlines are compared against.
        ticks++;

        // Computed once per tick, so stamina, pickups and catches all see the same set of standing
        // players.
        List<Player> standing = standing();

        for (Player player : standing) {
            tickStamina(player);
        }

        Settings.PickupSettings pickups = settings.pickups();
        for (Puffs.Pickup pickup : puffs.tick(standing)) {
            Player player = pickup.player();
            // Adds either the big or the normal puff value to the player's total, creating the
            // entry on the first pickup.
            points.merge(player.getUniqueId(), pickup.big() ? pickups.bigPuffPoints() : pickups.puffPoints(), Integer::sum);
            // A big puff sounds louder and at 0.6 times the configured pitch.
            player.playSound(player.getLocation(), pickups.puffSound(), SoundCategory.PLAYERS,
                    pickup.big() ? 1f : 0.8f, pickup.big() ? pickups.puffPitch() * 0.6f : pickups.puffPitch());
        }

        for (Monsters.Catch caught : monsters.tick(standing)) {
            Player player = caught.player();
            // Protected players and those saved by a totem stay standing.
            if (isProtected(player) || saveWithTotem(player, caught.monster())) {
                continue;
            }
            game.down(player, caught.kind());
        }

        // Keep spectating players glued to their bodies.
        if (ticks % 20 == 0) {
            for (Player player : game.onlinePlayers()) {
                keepWatchingBody(player);
            }
        }
    }

    /** Advances one player's stamina bar and updates its hunger and XP display. */
    private void tickStamina(Player player) {
        StaminaBar bar = stamina(player);

        // The hunger change happens only on the ticks where tick reports true; exhausted() then
        // decides which way to switch.
        if (bar.tick(player.isSprinting())) {
            if (bar.exhausted()) {
                // Out of stamina: stop sprinting and block it through hunger.
                player.setSprinting(false);
                // In vanilla Minecraft a food level of 6 or lower prevents sprinting, which is how
                // exhaustion is enforced.
                player.setFoodLevel(NO_SPRINT_FOOD);
            } else {
                // Recovered: allow sprinting again.
                player.setFoodLevel(20);
            }
        }

        float shown = (float) bar.value();
        // Skips tiny updates to limit packets, but still snaps to exactly 1 when full; e.g. XP
        // 0.999 against 1.0 differs by only 0.001 yet is set.
        if (Math.abs(player.getExp() - shown) > 0.002f || (shown == 1f && player.getExp() != 1f)) {
            player.setExp(shown);
        }

        // The level number shows the seconds of Energy Shot boost left.
        int level = (bar.boostTicks() + 19) / 20;
        if (player.getLevel() != level) {
            player.setLevel(level);
        }
    }

    /**
     * Returns the player's bar, creating one from the stamina settings the first time, so energize
     * works even before the first tick.
     */
    private StaminaBar stamina(Player player) {
        Settings.StaminaSettings config = settings.stamina();
        return stamina.computeIfAbsent(player.getUniqueId(), id -> new StaminaBar(
                config.sprintSeconds(), config.refillSeconds(), config.restSeconds(), config.unlockAt()));
    }

    /** Called once per second: counts down the round and swaps the maze when it's time. */
    void tickSecond() {
        if (over) {
            return;
        }

        // Rebuild the maze that is *not* currently in use, so it is ready when we shift into it.
        if (rebuildIn > 0 && --rebuildIn == 0) {
            rebuildIn = -1;
            mazes.rebuild(1 - active);
        }

        if (secondsLeft > 0) {
            secondsLeft--;

            // Beeps only at 3, 2 and 1 seconds left, after the decrement.
            if (secondsLeft > 0 && secondsLeft <= 3) {
                for (Player player : game.onlinePlayers()) {
                    player.playSound(player, Sound.BLOCK_NOTE_BLOCK_BASEDRUM, 1f, 0.7f);
                }
            }
        }

        // When time runs out secondsLeft stays at 0, so every following second checks again
        // whether the next layer is ready.
        if (secondsLeft > 0) {
            return;
        }

        // After the last round there is no shift; the match finishes instead.
        if (round >= settings.rounds()) {
            finish();
            return;
        }

        int next = 1 - active;
        if (mazes.ready(next)) {
            shift();
        } else if (!mazes.building(next)) {
            // The next maze is neither ready nor being built — rebuild it now.
            rebuildIn = -1;
            mazes.rebuild(next);
        }
    }

    /** Rolls everyone into the maze layer that has just been rebuilt. */
    private void shift() {
        // Monsters, puffs and barrels of the old layer are removed before anyone moves.
        clearRound();

        int next = 1 - active;
        var from = mazes.geometry(active);
        var to = mazes.geometry(next);
        var toMaze = mazes.layout(next);

        // Captured once and used both for the teleports and for startRound below.
        List<Player> standing = standing();
        for (Player player : standing) {
            player.teleport(moved(player.getLocation(), from, to, toMaze));
            // Nobody should take fall damage from being rolled into the new layer.
            player.setFallDistance(0f);
        }

        // Downed bodies are still lying in the old layer — move them too.
        for (Down down : downed.values()) {
            // The hitbox goes to the same spot so clicks still hit the body.
            Location at = moved(down.body().getLocation(), from, to, toMaze);
            down.body().teleport(at);
            down.hitbox().teleport(at);
        }

        // active is switched only after every entity has moved, since moved reads the old geometry
        // through from.
        mazes.markUsed(next);
        active = next;
        round++;
        secondsLeft = settings.roundSeconds();
        // A positive value delays the rebuild of the layer just left; zero or less rebuilds it
        // straight away.
        rebuildIn = settings.rebuildAfterSeconds();
        if (rebuildIn <= 0) {
            rebuildIn = -1;
            mazes.rebuild(1 - active);
        }

        Title title = Title.title(plugin.messages().get("mazeshift-title"),
                plugin.messages().get("mazeshift-subtitle",
                        Messages.ph("round", round), Messages.ph("rounds", settings.rounds())),
                TITLE_TIMES);
        for (Player player : game.onlinePlayers()) {
            player.showTitle(title);
            player.playSound(player, Sound.ENTITY_ENDERMAN_TELEPORT, 1f, 0.5f);
        }

        // Runs with active and round already advanced, so the new round spawns into the new layer.
        startRound(standing);
    }

    /** The equivalent open-cell spot in the other maze layer. */
    private Location moved(Location at, MazeGeometry from, MazeGeometry to, MazeLayout toMaze) {
        // Keeps the position relative to the layer's corner and asks for the nearest open block
        // there, e.g. an x offset of 3.7 that maps to open column 3 lands at to.minX() + 3.5, the
        // block centre.
        int[] open = to.nearestOpen(toMaze, at.getX() - from.minX(), at.getZ() - from.minZ());
        return new Location(world, to.minX() + open[0] + 0.5, to.floorY() + 1, to.minZ() + open[1] + 0.5,
                at.getYaw(), at.getPitch());
    }

    /** Puts a player down: mannequin body, spectator camera, and a clickable interaction hitbox. */
    void down(Player player) {
        // A second down for the same player is ignored, so only one body exists per player.
        if (downed.containsKey(player.getUniqueId())) {
            return;
        }

        Location at = player.getLocation().clone();
        // The body lies on the floor even if the player was caught in mid-air.
        at.setY(mazes.geometry(active).floorY() + 1);
        at.setPitch(0f);

        // Configured inside the spawn callback, so the body never appears without its settings.
        Mannequin body = world.spawn(at, Mannequin.class, mannequin -> {
            mannequin.setProfile(Monsters.skinOf(player));
            mannequin.customName(Component.text(player.getName()));
            mannequin.setCustomNameVisible(true);
            // No description line under the name.
            mannequin.setDescription(null);
            mannequin.setPose(Pose.SLEEPING, true);
            mannequin.setImmovable(true);
            mannequin.setGravity(false);
            mannequin.setCollidable(false);
            mannequin.setInvulnerable(true);
            mannequin.setPersistent(false);
            // The tag is how body and hitbox entities are recognised as downed bodies.
            mannequin.getPersistentDataContainer().set(BODY_TAG, PersistentDataType.BYTE, (byte) 1);
        });

        // Flat, wide hitbox that teammates click to revive.
        Interaction hitbox = world.spawn(at, Interaction.class, box -> {
            // 2 blocks wide and 0.8 high, roughly covering a lying body.
            box.setInteractionWidth(2f);
            box.setInteractionHeight(0.8f);
            box.setResponsive(true);
            box.setPersistent(false);
            box.getPersistentDataContainer().set(BODY_TAG, PersistentDataType.BYTE, (byte) 1);
        });

        downed.put(player.getUniqueId(), new Down(body, hitbox));

        // Dropping the bar means a revived player starts with a fresh one.
        stamina.remove(player.getUniqueId());
        player.setFoodLevel(20);
        player.setExp(0f);
        player.setLevel(0);

        player.setGameMode(GameMode.SPECTATOR);
        // The camera follows the body, so a spectator cannot fly around the maze.
        player.setSpectatorTarget(body);

        // Re-attach the camera in case the body was only just spawned in.
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> keepWatchingBody(player), 3L);
    }

    /** Makes sure a downed player is still spectating their own body. */
    private void keepWatchingBody(Player player) {
        Down down = downed.get(player.getUniqueId());
        // Nothing to do for standing players, players who left or bodies already removed.
        if (down == null || !player.isOnline() || !down.body().isValid()) {
            return;
        }
        if (player.getGameMode() != GameMode.SPECTATOR) {
            player.setGameMode(GameMode.SPECTATOR);
        }
        if (player.getSpectatorTarget() != down.body()) {
            player.setSpectatorTarget(down.body());
        }
    }

    /** Lifts a downed player back to their feet. Returns the revived player, or {@code null}. */
    Player revive(Player reviver, Entity bodyPart) {
        // A click on either the body or its hitbox counts.
        for (var entry : downed.entrySet()) {
            Down down = entry.getValue();
            if (!down.body().equals(bodyPart) && !down.hitbox().equals(bodyPart)) {
                continue;
            }

            Player player = plugin.getServer().getPlayer(entry.getKey());
            // When the downed player is offline the body stays and nothing is revived.
            if (player == null) {
                return null;
            }
            // The location is read before the entities are removed.
            Location at = down.body().getLocation();
            downed.remove(entry.getKey());
            down.remove();

            // The spectator target is cleared before leaving spectator mode.
            player.setSpectatorTarget(null);
            player.setGameMode(GameMode.ADVENTURE);
            player.teleport(at);
            player.setFallDistance(0f);

            AttributeInstance maxHealth = player.getAttribute(Attribute.MAX_HEALTH);
            // Falls back to 1 health if the player has no max-health attribute.
            player.setHealth(maxHealth == null ? 1.0 : maxHealth.getValue());
            player.setFoodLevel(20);
            player.setExp(1f);

            // Brief protection so a monster can't down the player again right away.
            grace.put(player.getUniqueId(), ticks + GRACE_TICKS);

            world.spawnParticle(Particle.HEART, at.clone().add(0, 1, 0), 8, 0.4, 0.4, 0.4);
            world.playSound(at, Sound.ITEM_TOTEM_USE, 0.6f, 1.4f);
            return player;
        }
        return null;
    }

    /** Pops a Totem of Undying held in the main hand, sparing the player from being downed. */
    boolean saveWithTotem(Player player, Entity killer) {
        // Only a totem in the main hand counts; the off hand is not checked.
        ItemStack held = player.getInventory().getItemInMainHand();
        if (ShopItem.of(held) != ShopItem.TOTEM) {
            return false;
        }
        // Uses up one totem from the held stack.
        player.getInventory().setItemInMainHand(held.subtract());

        // Play the totem animation; the save itself is handled here.
        player.playEffect(EntityEffect.PROTECTED_FROM_DEATH);

        grace.put(player.getUniqueId(), ticks + GRACE_TICKS);

        // Knock out the monster that caught the player, if it can be knocked out.
        MonsterKind kind = killer == null ? null : monsters.knockOut(killer, standing());
        plugin.messages().send(player, kind == null ? "totem-saved" : "totem-saved-killed",
                Messages.ph("monster", kind == null ? "" : monsterName(kind)));
        return true;
    }

    boolean isProtected(Player player) {
        // Players with no entry default to deadline 0, and ticks is already at least 1 when
        // catches are checked, so they are never protected.
        return ticks < grace.getOrDefault(player.getUniqueId(), 0);
    }

    /** A monster's readable name, e.g. {@code MIMIC} → {@code mimic}. */
    private static String monsterName(MonsterKind kind) {
        // Lower-cases the constant and turns underscores into spaces, so a two-word constant reads
        // as two words.
        return kind.name().toLowerCase(Locale.ROOT).replace('_', ' ');
    }

    // --------------------------------------------------------------------
    // Item effects, fired when the held item is used
    // --------------------------------------------------------------------

    /** Crystal: speed for a while. */
    void crystal(Player player) {
        Settings.PickupSettings pickups = settings.pickups();
        // Duration in ticks is seconds times 20; amplifier is the level minus one, e.g. level 2
        // gives amplifier 1, Speed II.
        player.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, pickups.crystalSeconds() * 20,
                pickups.crystalLevel() - 1));
        player.playSound(player, Sound.BLOCK_AMETHYST_BLOCK_CHIME, 1f, 1.2f);
        plugin.messages().send(player, "crystal-used",
                Messages.ph("level", ShopItems.roman(pickups.crystalLevel())),
                Messages.ph("seconds", pickups.crystalSeconds()));
    }

    /** Backshroom: protection from monsters and optional darkness for a while. */
    void backshroom(Player player) {
        Settings.PickupSettings pickups = settings.pickups();
        int protectedTicks = pickups.backshroomSeconds() * 20;

        // Keeps whichever deadline is later, so eating this never shortens protection already
        // granted.
        grace.merge(player.getUniqueId(), ticks + protectedTicks, Math::max);

        // Amplifier 4 is Resistance V, which blocks all damage.
        player.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE, protectedTicks, 4, false, false, true));
        // A darkness length of 0 or less turns darkness off.
        if (pickups.backshroomDarknessSeconds() > 0) {
            player.addPotionEffect(new PotionEffect(PotionEffectType.DARKNESS,
                    pickups.backshroomDarknessSeconds() * 20, 0, false, false, true));
        }

        player.playSound(player, Sound.ENTITY_GENERIC_EAT, 1f, 0.8f);
        player.playSound(player, Sound.BLOCK_BEACON_POWER_SELECT, 0.7f, 1.5f);
        plugin.messages().send(player, "backshroom-used",
                Messages.ph("seconds", pickups.backshroomSeconds()),
                Messages.ph("darkness", pickups.backshroomDarknessSeconds()));
    }

    /** Energy Shot: a stamina boost for a while. */
    void energize(Player player) {
        int boostTicks = settings.pickups().energySeconds() * 20;
        // Creates the bar if the player has none yet.
        stamina(player).boost(boostTicks);

        // Full stamina means no hunger effect left over from the last sprint.
        player.setFoodLevel(20);
        player.setExp(1f);

        player.playSound(player, Sound.ENTITY_GENERIC_DRINK, 1f, 1.4f);
        player.playSound(player, Sound.ENTITY_PLAYER_BURP, 0.6f, 1.2f);
        plugin.messages().send(player, "energy-shot-used", Messages.ph("seconds", settings.pickups().energySeconds()));
    }

    /** Teleport node: pick a fresh cell away from the player and monsters, and move there. */
    void teleportRandomly(Player player) {
        MazeGeometry geometry = mazes.geometry(active);
        MazeLayout maze = mazes.layout(active);

        List<Location> monsterSpots = monsters.positions();

        // Every cell of the active layer is a candidate.
        List<int[]> cells = new ArrayList<>();
        for (int cx = 0; cx < geometry.cellsX(); cx++) {
            for (int cz = 0; cz < geometry.cellsZ(); cz++) {
                cells.add(new int[]{cx, cz});
            }
        }
        Collections.shuffle(cells, random);

        // Falls back to the first shuffled cell when no cell is safe, so the teleport always
        // happens.
        int[] target = cells.getFirst();
        for (int[] cell : cells) {
            // Taking the first safe cell in shuffled order picks uniformly among the safe ones.
            if (isSafe(geometry, cell, monsterSpots, player)) {
                target = cell;
                break;
            }
        }

        Location from = player.getLocation();
        world.spawnParticle(Particle.PORTAL, from.clone().add(0, 1, 0), 40, 0.3, 0.6, 0.3, 0.5);
        world.playSound(from, Sound.ENTITY_ENDERMAN_TELEPORT, 1f, 1f);

        Location to = spawnPoint(geometry, maze, target[0], target[1]);
        player.teleport(to);
        world.spawnParticle(Particle.PORTAL, to.clone().add(0, 1, 0), 40, 0.3, 0.6, 0.3, 0.5);
        world.playSound(to, Sound.ENTITY_ENDERMAN_TELEPORT, 1f, 1f);
    }

    /**
     * A cell is safe when its centre is at least 4 blocks from the player and at least
     * TELEPORT_SAFE_DISTANCE from every monster, measured horizontally.
     */
    private static boolean isSafe(MazeGeometry geometry, int[] cell, List<Location> monsterSpots, Player player) {
        double x = geometry.cellCenterX(cell[0]);
        double z = geometry.cellCenterZ(cell[1]);

        double dx = player.getX() - x;
        double dz = player.getZ() - z;
        // 16 is 4 squared, so distances are compared squared without a square root.
        if (dx * dx + dz * dz < 16) {
            return false;
        }
        for (Location spot : monsterSpots) {
            double mx = spot.getX() - x;
            double mz = spot.getZ() - z;
            if (mx * mx + mz * mz < TELEPORT_SAFE_DISTANCE * TELEPORT_SAFE_DISTANCE) {
                return false;
            }
        }
        return true;
    }

    /**
     * Knocks a monster out with the held sword, using the sword up.
     *
     * @return {@code false} when {@code monsterPart} isn't a monster that can be knocked out
     */
    boolean slay(Player player, Entity monsterPart) {
        // The sword is used up only after a monster was actually knocked out.
        MonsterKind kind = monsters.knockOut(monsterPart, standing());
        if (kind == null) {
            return false;
        }
        // Plays the item-break animation and sound for the main hand.
        player.broadcastSlotBreak(EquipmentSlot.HAND);
        ItemStack sword = player.getInventory().getItemInMainHand();
        // Uses up one item from the main-hand stack.
        player.getInventory().setItemInMainHand(sword.subtract());
        plugin.messages().send(player, "sword-used", Messages.ph("monster", monsterName(kind)));
        return true;
    }

    /** Drops a player's per-player state — stamina, grace and any downed body. */
    void forget(Player player) {
        stamina.remove(player.getUniqueId());
        grace.remove(player.getUniqueId());
        Down down = downed.remove(player.getUniqueId());
        if (down != null) {
            // Releases the camera before the body it follows is removed.
            if (player.isOnline() && player.getSpectatorTarget() != null) {
                player.setSpectatorTarget(null);
            }
            down.remove();
        }
    }

    boolean isDown(Player player) {
        return downed.containsKey(player.getUniqueId());
    }

    /** Online players who are not downed. */
    List<Player> standing() {
        // A fresh list every call, so callers may keep it across later changes to the downed map.
        List<Player> standing = new ArrayList<>();
        for (Player player : game.onlinePlayers()) {
            if (!downed.containsKey(player.getUniqueId())) {
                standing.add(player);
            }
        }
        return standing;
    }

    int downCount() {
        return downed.size();
    }

    /** A player clicked on a barrel's hitbox. */
    void clickBarrel(Player player, Entity hitbox) {
        // contentOf returns null for entities that are not barrel hitboxes.
        ShopItem item = barrels.contentOf(hitbox);
        if (item == null || over || isDown(player)) {
            return;
        }

        int price = settings.pickups().offer(item).price();
        int have = points(player);
        if (have < price) {
            plugin.messages().send(player, "barrel-too-expensive",
                    Messages.ph("name", shopItems.name(item)), Messages.ph("price", price),
                    Messages.ph("points", have));
            player.playSound(player, Sound.ENTITY_VILLAGER_NO, 1f, 1f);
            return;
        }

        // Don't charge for an item that won't fit.
        if (!ShopItems.giveToHotbar(player, shopItems.create(item))) {
            plugin.messages().send(player, "hotbar-full");
            player.playSound(player, Sound.ENTITY_VILLAGER_NO, 1f, 1f);
            return;
        }

        // The price is subtracted from the balance read above.
        points.put(player.getUniqueId(), have - price);
        // Removes the barrel so it can't be bought twice.
        barrels.remove(hitbox);

        plugin.messages().send(player, "barrel-bought", Messages.ph("name", shopItems.name(item)),
                Messages.ph("price", price), Messages.ph("points", have - price));
        player.playSound(player, Sound.BLOCK_BARREL_OPEN, 1f, 1f);
    }

    /** Survived the last round: everyone left standing wins and finishes here. */
    private void finish() {
        // Setting over first stops the tick handlers and barrel purchases while players are being
        // sent off.
        over = true;
        clearRound();

        Title won = Title.title(plugin.messages().get("won-title"),
                plugin.messages().get("won-subtitle", Messages.ph("rounds", settings.rounds())), TITLE_TIMES);

        // Winners are collected before anyone is quit, while the list of standing players is still
        // complete.
        List<String> winners = new ArrayList<>();
        for (Player player : standing()) {
            winners.add(player.getName());
        }

        for (Player player : game.onlinePlayers()) {
            // Downed players lose even though the game was survived; everyone else wins.
            if (isDown(player)) {
                plugin.messages().send(player, "game-over-down", Messages.ph("winners", String.join(", ", winners)));
                game.quit(player, QuitReason.ELIMINATED);
                continue;
            }
            plugin.messages().send(player, "won", Messages.ph("rounds", settings.rounds()),
                    Messages.ph("points", points(player)));
            player.showTitle(won);
            player.playSound(player, Sound.UI_TOAST_CHALLENGE_COMPLETE, 1f, 1f);
            game.quit(player, QuitReason.WON);
        }
    }

    /**
     * Shared by shift, finish and stop; removes the current round's monsters, puffs and barrels.
     */
    private void clearRound() {
        monsters.clear();
        puffs.clear();
        barrels.clear();
    }

    /** Tears everything down. */
    void stop() {
        over = true;
        clearRound();
        // Bodies and hitboxes are removed before the map is cleared.
        for (Down down : downed.values()) {
            down.remove();
        }
        downed.clear();
        // Null checks let stop run without a started match and make a second call do nothing here.
        if (ticker != null) {
            ticker.cancel();
            ticker = null;
        }
        if (chunks != null) {
            chunks.release();
            chunks = null;
        }
    }

    /**
     * Players who never scored have 0 points.
     */
    int points(Player player) {
        return points.getOrDefault(player.getUniqueId(), 0);
    }

    boolean over() {
        return over;
    }

    int round() {
        return round;
    }

    int secondsLeft() {
        return secondsLeft;
    }
}
