/*
 * Spawns the maze monsters and drives them every tick. Each hunter is a skeleton with its vanilla
 * goals removed, moved only through the Paper pathfinder; mimics and armour stands also get a
 * mannequin or marker armour stand that is teleported onto it each tick. spawnRound ranks the
 * cells by visibility and distance and hands them out in that order. tick must run once per server
 * tick: it updates freezing, collects catches, staggers the think calls and syncs the bodies.
 * knockOut replaces a hunter at the same list slot, and every spawned entity carries TAG so isOurs
 * and kindOf can recognise it later.
 */
package me.quavotec.blockedrooms.game;

import com.destroystokyo.paper.entity.Pathfinder;

import io.papermc.paper.datacomponent.item.ResolvableProfile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import me.quavotec.blockedrooms.Settings;
import me.quavotec.blockedrooms.maze.MazeGeometry;
import me.quavotec.blockedrooms.maze.MazeLayout;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mannequin;
import org.bukkit.entity.Player;
import org.bukkit.entity.Skeleton;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

/**
 * The hunters: hidden skeletons that walk the maze cell by cell and chase the players they see.
 * Mimics and armour stands show a visible body on top of their skeleton; armour stands freeze while watched.
 */
final class Monsters {

    /** Marks every entity spawned here, holding its monster kind. */
    static final NamespacedKey TAG = new NamespacedKey("brooms", "monster");

    /** Heading offsets in cells: 0 south, 1 west, 2 north, 3 east. */
    private static final int[] DX = {0, -1, 0, 1}, DZ = {1, 0, -1, 0};

    /**
     * Used together with the hunter's list index in tick, so the hunters think on different tick
     * phases rather than all on the same tick.
     */
    private static final int THINK_TICKS = 4;        // 5 times per second
    /**
     * BoundingBox.expand grows every side by this amount, so the catch box is 0.3 wider and 0.3
     * taller than the skeleton's hitbox.
     */
    private static final double CATCH_REACH = 0.15;  // bonus over the real hitbox
    /**
     * Added to floorY() + 1 in seenByAnyone, so the sampled point sits this far above the surface
     * a monster stands on.
     */
    private static final double EYE_HEIGHT = 1.74;   // eye height used to test whether a cell is seen
    /**
     * Compared squared (4) in nearestVisible, and only while not chasing and with a field of view
     * under 360.
     */
    private static final double NOTICE_DISTANCE = 2; // blocks — this close, players are noticed outside the field of view
    /**
     * Compared with the dot product of two unit vectors, so a value above 0.5 means the angle is
     * under 60 degrees.
     */
    private static final double WATCH_DOT = 0.5;     // frozen when looked at within ~60° ahead

    /** A player caught by a monster. */
    record Catch(Player player, MonsterKind kind, Entity monster) {}

    /**
     * Shared by the spawn shuffles, the initial headings, the turn choices and the misspelled
     * mimic names.
     */
    private final Random random = new Random();
    /**
     * List order matters: the index drives the think staggering, and knockOut puts a replacement
     * back at the same index.
     */
    private final List<Hunter> hunters = new ArrayList<>();
    /**
     * Counts tick calls and is only read modulo THINK_TICKS; clear does not reset it.
     */
    private int ticks;

    // === [ Setup ] ===

    static boolean isOurs(Entity entity) {
        // True for any tagged entity, skeleton or visible body, whatever the stored value is.
        return entity.getPersistentDataContainer().has(TAG);
    }

    /**
     * Returns null when the tag is missing or its value names no MonsterKind constant.
     */
    static MonsterKind kindOf(Entity entity) {
        String kind = entity.getPersistentDataContainer().get(TAG, PersistentDataType.STRING);
        try {
            return kind == null ? null : MonsterKind.valueOf(kind);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Spawns the monsters of the plan, spread over the best spawn cells. */
    void spawnRound(World world, MazeGeometry geometry, MazeLayout maze,
                    List<Player> players, SpawnPlan plan) {
        // spawnCells puts every cell of the grid into some tier, so this is empty only when the
        // grid has no cells.
        List<int[]> cells = spawnCells(world, geometry, players);
        if (cells.isEmpty()) {
            return;
        }
        // Works on a copy so the shuffle leaves the caller's list alone; with more mimics than
        // players the skins repeat in the shuffled order.
        List<Player> skins = new ArrayList<>(players);
        Collections.shuffle(skins, random);
        // next runs on through all three loops and wraps modulo the cell count. Skeletons take the
        // best cells, then mimics, then armour stands; with 3 cells, 2 skeletons and 2 mimics, the
        // skeletons get cells 0 and 1 and the mimics cells 2 and 0.
        int next = 0;
        for (int i = 0; i < plan.skeletons(); i++) {
            int[] cell = cells.get(next++ % cells.size());
            hunters.add(new Hunter(MonsterKind.SKELETON, world, geometry, maze, cell[0], cell[1], null));
        }
        // With no players there is no skin to copy, so no mimics spawn whatever the plan says.
        for (int i = 0; i < plan.mimics() && !skins.isEmpty(); i++) {
            int[] cell = cells.get(next++ % cells.size());
            Player skin = skins.get(i % skins.size());
            hunters.add(new Hunter(MonsterKind.MIMIC, world, geometry, maze, cell[0], cell[1],
                    new Look(skinOf(skin), Misspell.of(skin.getName(), random))));
        }
        for (int i = 0; i < plan.armorStands(); i++) {
            int[] cell = cells.get(next++ % cells.size());
            hunters.add(new Hunter(MonsterKind.ARMOR_STAND, world, geometry, maze, cell[0], cell[1], null));
        }
    }

    /**
     * Spawn cells, best first: unseen and at least `spawn-distance` from every player, then unseen,
     * then seen cells farthest from the players first.
     */
    private List<int[]> spawnCells(World world, MazeGeometry geometry, List<Player> players) {
        List<int[]> good = new ArrayList<>();
        List<int[]> hidden = new ArrayList<>();
        List<int[]> rest = new ArrayList<>();
        for (int cx = 0; cx < geometry.cellsX(); cx++) {
            for (int cz = 0; cz < geometry.cellsZ(); cz++) {
                int[] cell = {cx, cz};
                boolean seen = seenByAnyone(world, geometry, cell, players);
                // With no players distanceToPlayers returns Double.MAX_VALUE, so every unseen cell
                // counts as good.
                if (!seen && distanceToPlayers(geometry, cell, players) >= settings.spawnDistance()) {
                    good.add(cell);
                } else if (!seen) {
                    hidden.add(cell);
                } else {
                    rest.add(cell);
                }
            }
        }
        // Shuffling spreads the monsters randomly within a tier instead of filling the grid in
        // scan order.
        Collections.shuffle(good, random);
        Collections.shuffle(hidden, random);
        // Seen cells come last, farthest from the players first.
        rest.sort((a, b) -> Double.compare(distanceToPlayers(geometry, b, players),
                distanceToPlayers(geometry, a, players)));
        List<int[]> cells = new ArrayList<>(good);
        cells.addAll(hidden);
        cells.addAll(rest);
        return cells;
    }

    /**
     * Horizontal distance from the cell centre to the nearest player; Y and the player's world are
     * ignored.
     */
    private static double distanceToPlayers(MazeGeometry geometry, int[] cell, List<Player> players) {
        double nearest = Double.MAX_VALUE;
        for (Player player : players) {
            double dx = player.getX() - geometry.cellCenterX(cell[0]);
            double dz = player.getZ() - geometry.cellCenterZ(cell[1]);
            nearest = Math.min(nearest, Math.sqrt(dx * dx + dz * dz));
        }
        return nearest;
    }

    /** Whether any player within sight range has a clear view into this cell. */
    private boolean seenByAnyone(World world, MazeGeometry geometry, int[] cell, List<Player> players) {
        // The ray runs from a head-height point at the cell centre toward each player's eye.
        Location eye = new Location(world, geometry.cellCenterX(cell[0]),
                geometry.floorY() + 1 + EYE_HEIGHT, geometry.cellCenterZ(cell[1]));
        for (Player player : players) {
            Location target = player.getEyeLocation();
            if (target.getWorld() != world) {
                continue;
            }
            double distance = eye.distance(target);
            // Within 0.01 blocks the player counts as seeing the cell without a ray trace, which
            // also avoids a zero-length direction.
            if (distance <= settings.sightRange()
                    && (distance < 0.01 || clearView(world, eye, target.toVector().subtract(eye.toVector()), distance))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fluids are ignored and passable blocks are skipped (the final true), so only solid blocks
     * within the distance break the view.
     */
    private static boolean clearView(World world, Location from, Vector direction, double distance) {
        return world.rayTraceBlocks(from, direction, distance, FluidCollisionMode.NEVER, true) == null;
    }

    // === [ Tick ] ===

    /**
     * Advances the hunters one tick and reports the players they touch.
     */
    List<Catch> tick(List<Player> players) {
        ticks++;
        List<Catch> caught = new ArrayList<>();
        // A player leaves this list on the first catch, so at most one Catch per player per tick,
        // and the earlier hunter in list order wins.
        List<Player> free = new ArrayList<>(players);
        int index = 0;
        Iterator<Hunter> it = hunters.iterator();
        while (it.hasNext()) {
            Hunter hunter = it.next();
            // isValid is false once the skeleton is dead, removed or unloaded; the body is removed
            // with it.
            if (!hunter.mob.isValid()) {
                // The skeleton is gone: drop the hunter.
                hunter.remove();
                it.remove();
                // Advanced even here so the remaining hunters keep their phase for this tick.
                index++;
                continue;
            }
            // Freezing is decided before the catch test, so a frozen stand still catches anyone
            // who touches it but does not path.
            if (hunter.kind == MonsterKind.ARMOR_STAND) {
                hunter.updateFrozen(players);
            }
            // Slight tolerance around the skeleton's hitbox.
            BoundingBox reach = hunter.mob.getBoundingBox().expand(CATCH_REACH);
            Iterator<Player> p = free.iterator();
            while (p.hasNext()) {
                Player player = p.next();
                // Worlds are compared first because bounding boxes carry no world.
                if (player.getWorld() == hunter.mob.getWorld() && reach.overlaps(player.getBoundingBox())) {
                    caught.add(new Catch(player, hunter.kind, hunter.mob));
                    p.remove(); // one catch per player is enough
                }
            }
            // Example: with THINK_TICKS 4, the hunter at index 1 thinks when ticks is 3, 7, 11 and
            // so on.
            if (!hunter.frozen && (ticks + index) % THINK_TICKS == 0) {
                hunter.think(players);
            }
            // Runs every tick, frozen or not, so the body never lags the skeleton by more than one
            // tick.
            hunter.syncVisual();
            index++;
        }
        return caught;
    }

    /**
     * Removes the hunter owning this entity (its skeleton or its visible body) and respawns one of the same
     * kind at the best spawn cell, if there is any.
     *
     * @return the kind of monster knocked out, or null if the entity belongs to no hunter
     */
    MonsterKind knockOut(Entity part, List<Player> players) {
        // An index loop, so the replacement can be set at the same slot and keep its think phase.
        for (int i = 0; i < hunters.size(); i++) {
            Hunter hunter = hunters.get(i);
            if (!hunter.mob.equals(part) && !part.equals(hunter.visual)) {
                continue;
            }
            World world = hunter.mob.getWorld();
            // One block above the feet, roughly at the body's centre.
            Location at = hunter.mob.getLocation().add(0, 1, 0);
            world.spawnParticle(Particle.POOF, at, 20, 0.3, 0.6, 0.3, 0.02);
            world.playSound(at, Sound.ENTITY_SKELETON_DEATH, 1f, 1f);
            hunter.remove();
            // Ranked after the old entities are removed; the replacement takes the top cell and
            // keeps the kind and look, so a mimic returns with the same skin and name.
            List<int[]> cells = spawnCells(world, hunter.geometry, players);
            if (cells.isEmpty()) {
                hunters.remove(i);
            } else {
                int[] cell = cells.getFirst();
                hunters.set(i, new Hunter(hunter.kind, world, hunter.geometry, hunter.maze,
                        cell[0], cell[1], hunter.look));
            }
            return hunter.kind;
        }
        return null;
    }

    /** The current positions of all hunters. */
    List<Location> positions() {
        List<Location> positions = new ArrayList<>();
        for (Hunter hunter : hunters) {
            positions.add(hunter.mob.getLocation());
        }
        return positions;
    }

    void clear() {
        for (Hunter hunter : hunters) {
            hunter.remove();
        }
        hunters.clear();
    }

    // === [ Spawn the monsters ] ===

    /** How a mimic looks: a copied skin and a misspelled name. */
    private record Look(ResolvableProfile skin, String name) {}

    /** A profile carrying the player's skin. */
    static ResolvableProfile skinOf(Player player) {
        // Copies the player's UUID and profile properties, which carry the skin; the shown name
        // comes from Look instead.
        return ResolvableProfile.resolvableProfile()
                .uuid(player.getUniqueId())
                .addProperties(player.getPlayerProfile().getProperties())
                .build();
    }

    private static void tag(Entity entity, MonsterKind kind) {
        entity.getPersistentDataContainer().set(TAG, PersistentDataType.STRING, kind.name());
        // Not persistent, so the entity is not saved with its chunk; invulnerable, so damage does
        // not kill it.
        entity.setPersistent(false);
        entity.setInvulnerable(true);
    }

    // === [ Individual ] ===

    private final Settings.MonsterSettings settings;

    /**
     * Settings are read from this object on every use: spawn distance, sight range, field of view,
     * speeds and turn chance.
     */
    Monsters(Settings.MonsterSettings settings) {
        this.settings = settings;
    }

    /**
     * A skeleton that moves and catches, plus, for mimics and armour stands, a visible body that
     * follows it. The skeleton determines the behaviour.
     */
    private final class Hunter {

        private final MonsterKind kind;
        private final Skeleton mob;
        /** The visible body following the skeleton: a mannequin or an armour stand. (Skeleton ⇒ null) */
        private final LivingEntity visual;
        /** The mimic's look, otherwise null. */
        private final Look look;
        private final MazeGeometry geometry;
        private final MazeLayout maze;
        private final double wanderSpeed;
        private final double chaseSpeed;
        /**
         * Index into DX and DZ; also sets the spawn yaw at heading * 90.
         */
        private int heading;
        /**
         * Meaningful only while hasTarget is true.
         */
        private int targetCx, targetCz;
        private boolean hasTarget;
        private boolean chasing;
        private boolean frozen;                    // watched by a player just now
        /**
         * The player's position at the last think that saw them; the chase keeps heading there
         * after sight is lost.
         */
        private Location lastSeen;

        private Hunter(MonsterKind kind, World world, MazeGeometry geometry, MazeLayout maze, int cx, int cz, Look look) {
            this.kind = kind;
            this.look = look;
            this.geometry = geometry;
            this.maze = maze;
            List<Integer> open = openDirections(cx, cz);
            // A cell with no opening starts facing south. Minecraft yaw 0, 90, 180 and 270 face
            // south, west, north and east, matching DX and DZ.
            heading = open.isEmpty() ? 0 : open.get(random.nextInt(open.size()));
            Location at = new Location(world, geometry.cellCenterX(cx), geometry.floorY() + 1,
                    geometry.cellCenterZ(cz), heading * 90f, 0f);
            boolean carrier = kind != MonsterKind.SKELETON;

            // The consumer runs before the entity is added to the world, so it never appears
            // untagged or with vanilla gear.
            this.mob = world.spawn(at, Skeleton.class, skeleton -> {
                skeleton.getEquipment().clear();
                skeleton.setCanPickupItems(false);
                skeleton.setRemoveWhenFarAway(false);
                skeleton.setShouldBurnInDay(false);
                if (carrier) { // the body shows instead of it
                    skeleton.setInvisible(true);
                    skeleton.setSilent(true);
                }
                AttributeInstance followRange = skeleton.getAttribute(Attribute.FOLLOW_RANGE);
                if (followRange != null) { // follow at least as far as it sees
                    // Raised to at least the sight range plus 16, for example 40 for a sight range
                    // of 24, and never lowered.
                    followRange.setBaseValue(Math.max(followRange.getBaseValue(), settings.sightRange() + 16));
                }
                tag(skeleton, kind);
            });
            // Without its vanilla goals the skeleton moves only through the pathfinder calls made
            // here.
            Bukkit.getMobGoals().removeAllGoals(mob);
            this.visual = switch (kind) {
                case SKELETON -> null;
                case MIMIC -> spawnMimic(at, look);
                case ARMOR_STAND -> spawnArmorStand(at);
            };
            if (kind == MonsterKind.ARMOR_STAND) {
                // Armour stands scale both speeds by the square root of their factors
                wanderSpeed = settings.wanderSpeed() * Math.sqrt(settings.armorStandWanderFactor());
                chaseSpeed = settings.chaseSpeed() * Math.sqrt(settings.armorStandChaseFactor());
            } else {
                wanderSpeed = settings.wanderSpeed();
                chaseSpeed = settings.chaseSpeed();
            }
        }

        /** A mannequin wearing the look, fixed in place and without collision. */
        private Mannequin spawnMimic(Location at, Look look) {
            // Immovable, with no gravity and no collision, so the body neither blocks players nor
            // drifts off the skeleton between teleports.
            return at.getWorld().spawn(at, Mannequin.class, mannequin -> {
                mannequin.setProfile(look.skin());
                mannequin.customName(Component.text(look.name()));
                mannequin.setCustomNameVisible(true);
                mannequin.setDescription(null);
                mannequin.setImmovable(true);
                mannequin.setGravity(false);
                mannequin.setCollidable(false);
                tag(mannequin, MonsterKind.MIMIC);
            });
        }

        /** A marker armour stand wearing a skeleton skull. */
        private ArmorStand spawnArmorStand(Location at) {
            return at.getWorld().spawn(at, ArmorStand.class, stand -> {
                stand.setMarker(true);
                stand.setGravity(false);
                stand.setArms(true);
                stand.setBasePlate(true);
                stand.getEquipment().setHelmet(new ItemStack(Material.SKELETON_SKULL));
                tag(stand, MonsterKind.ARMOR_STAND);
            });
        }

        /** Moves the visible body onto the skeleton. */
        private void syncVisual() {
            // If only the body was removed, the skeleton goes on hunting without it.
            if (visual == null || !visual.isValid()) {
                return; // no body to move
            }
            Location at = mob.getLocation();
            Location current = visual.getLocation();
            // Teleports only when the skeleton moved more than 0.001 blocks (squared 1.0E-6) or
            // turned more than 0.5 degrees, to skip needless teleports.
            if (current.distanceSquared(at) > 1.0E-6 || Math.abs(current.getYaw() - at.getYaw()) > 0.5f) {
                visual.teleport(at);
                // Pitch is held at 0; the body yaw is set as well, so the whole body turns and not
                // just the head.
                visual.setRotation(at.getYaw(), 0f);
                visual.setBodyYaw(at.getYaw());
            }
        }

        // === [ Frozen ] ===

        /** Freezes while any player watches, resumes as soon as nobody does. */
        private void updateFrozen(List<Player> players) {
            boolean watched = false;
            for (Player player : players) {
                if (isWatchedBy(player)) {
                    watched = true;
                    break;
                }
            }
            if (watched) {
                // Pathfinding is stopped only on the first watched tick, but velocity is zeroed on
                // every watched tick.
                if (!frozen) {
                    mob.getPathfinder().stopPathfinding();
                }
                mob.setVelocity(new Vector()); // stop any leftover motion
                frozen = true;
            } else if (frozen) {
                frozen = false;
                // Thinks at once on release instead of waiting for its staggered phase.
                think(players);
            }
        }

        /** Whether the player looks at the skeleton with no block in between. */
        private boolean isWatchedBy(Player player) {
            if (player.getWorld() != mob.getWorld()) {
                return false;
            }
            Location eye = player.getEyeLocation();
            Vector look = eye.getDirection();
            // Any one of the three sample heights seen within the cone counts as watched.
            for (double height : new double[]{1.75, 1.0, 0.3}) { // head, body and feet
                Vector to = new Vector(mob.getX() - eye.getX(), mob.getY() + height - eye.getY(),
                        mob.getZ() - eye.getZ());
                double distance = to.length();
                // The eye is practically at the sample point, so there is no direction to test.
                if (distance < 0.01) {
                    return true;
                }
                // Normalised so the dot product with the unit look vector is the cosine of the
                // angle.
                to.multiply(1 / distance);
                if (look.dot(to) > WATCH_DOT && clearView(mob.getWorld(), eye, to, distance)) {
                    return true;
                }
            }
            return false;
        }

        /** Chases a visible player, otherwise walks the maze cell by cell. */
        private void think(List<Player> players) {
            // Priority: chase a visible player, else finish a running hunt, else keep walking to
            // the current target cell, else pick the next cell.
            Pathfinder pathfinder = mob.getPathfinder();
            Player seen = nearestVisible(players);
            if (seen != null) {
                chasing = true;
                // Refreshed and re-pathed on every think while the player stays visible.
                lastSeen = seen.getLocation();
                pathfinder.moveTo(lastSeen, chaseSpeed);
                return;
            }
            if (chasing) {
                // The hunt goes on while more than 1 block horizontally from the last sighting and
                // a path still exists.
                if (lastSeen != null && horizontalDistanceSquared(mob.getLocation(), lastSeen) > 1.0 && pathfinder.hasPath()) {
                    return; // hunt in progress
                }
                chasing = false;
                lastSeen = null;
                hasTarget = false; // continue wandering from the current cell
                // The heading is taken from the yaw: 185 / 90 rounds to 2 (north), and -90 / 90
                // gives -1, which floorMod turns into 3 (east).
                heading = Math.floorMod(Math.round(mob.getLocation().getYaw() / 90f), 4);
            }
            if (hasTarget && !reachedTarget()) {
                if (!pathfinder.hasPath()) {
                    walkToTarget(); // path lost: recalculate
                }
                return;
            }
            // After a target is reached the next step starts from the target cell, not the
            // measured one, so the walk stays on the grid even if the skeleton stopped up to about
            // 0.7 blocks short.
            int cx = hasTarget ? targetCx : geometry.cellX(mob.getX());
            int cz = hasTarget ? targetCz : geometry.cellZ(mob.getZ());
            chooseNext(cx, cz);
            walkToTarget();
        }

        /** The nearest player within sight range, field of view and line of sight, or null. */
        private Player nearestVisible(List<Player> players) {
            Player nearest = null;
            // Starts at the squared sight range and shrinks to each closer visible player, so the
            // nearest one wins.
            double best = settings.sightRange() * settings.sightRange();
            double yaw = Math.toRadians(mob.getLocation().getYaw());
            // Facing vector from yaw: yaw 0 gives (0, 1), south.
            double facingX = -Math.sin(yaw), facingZ = Math.cos(yaw);
            // Example: a field of view of 120 gives cos 60° = 0.5.
            double minCos = Math.cos(Math.toRadians(settings.fieldOfView() / 2));
            for (Player player : players) {
                if (player.getWorld() != mob.getWorld()) {
                    continue;
                }
                double distance = player.getLocation().distanceSquared(mob.getLocation());
                if (distance >= best) {
                    continue;
                }
                // While chasing, or for players within the notice distance, the field of view is
                // ignored.
                if (!chasing && distance > NOTICE_DISTANCE * NOTICE_DISTANCE && settings.fieldOfView() < 360) {
                    double dx = player.getX() - mob.getX(), dz = player.getZ() - mob.getZ();
                    double length = Math.sqrt(dx * dx + dz * dz);
                    if ((dx * facingX + dz * facingZ) / length < minCos) {
                        continue;
                    }
                }
                // Players outside the cone are skipped before this line-of-sight check runs.
                if (mob.hasLineOfSight(player)) { // walls block sight
                    best = distance;
                    nearest = player;
                }
            }
            return nearest;
        }

        /**
         * Picks the next cell: never back unless at a dead end; keeps the heading unless it turns
         * with `turn-chance` where there is a choice.
         */
        private void chooseNext(int cx, int cz) {
            // The opposite heading: 0 and 2 swap, 1 and 3 swap.
            int back = (heading + 2) % 4;
            List<Integer> ahead = new ArrayList<>();
            for (int dir : openDirections(cx, cz)) {
                if (dir != back) {
                    ahead.add(dir);
                }
            }
            int dir;
            if (ahead.isEmpty()) {
                // Also reached in a cell with no openings, where the monster simply targets the
                // cell behind it.
                dir = back; // dead end
            } else if (ahead.contains(heading) && (ahead.size() == 1 || random.nextDouble() >= settings.turnChance())) {
                dir = heading;
            } else {
                // The cast removes the value, not the element at that index.
                ahead.remove((Integer) heading);
                // Example: heading 0 with openings {0, 1, 3} keeps 0 unless the roll turns it,
                // then picks 1 or 3 with equal chance.
                dir = ahead.get(random.nextInt(ahead.size()));
            }
            heading = dir;
            targetCx = cx + DX[dir];
            targetCz = cz + DZ[dir];
            hasTarget = true;
        }

        private void walkToTarget() {
            // Aims at floorY() + 1, the same standing height the spawn uses.
            Location target = new Location(mob.getWorld(), geometry.cellCenterX(targetCx),
                    geometry.floorY() + 1, geometry.cellCenterZ(targetCz));
            mob.getPathfinder().moveTo(target, wanderSpeed);
        }

        private boolean reachedTarget() {
            double dx = mob.getX() - geometry.cellCenterX(targetCx);
            double dz = mob.getZ() - geometry.cellCenterZ(targetCz);
            // Reached within about 0.71 blocks of the centre horizontally (0.5 squared).
            return dx * dx + dz * dz < 0.5;
        }

        /** The headings the maze leaves open out of this cell. */
        private List<Integer> openDirections(int cx, int cz) {
            // Headings are added in the same 0 to 3 order as the DX and DZ indices.
            List<Integer> open = new ArrayList<>(4);
            if (maze.isOpenSouth(cx, cz)) {
                open.add(0);
            }
            if (maze.isOpenWest(cx, cz)) {
                open.add(1);
            }
            if (maze.isOpenNorth(cx, cz)) {
                open.add(2);
            }
            if (maze.isOpenEast(cx, cz)) {
                open.add(3);
            }
            return open;
        }

        /**
         * Removes both entities; the caller drops the hunter from the list.
         */
        private void remove() {
            mob.remove();
            if (visual != null) {
                visual.remove();
            }
        }
    }

    /**
     * Y is ignored, so a chase ends at the right spot even if the heights differ.
     */
    private static double horizontalDistanceSquared(Location a, Location b) {
        double dx = a.getX() - b.getX();
        double dz = a.getZ() - b.getZ();
        return dx * dx + dz * dz;
    }
}
