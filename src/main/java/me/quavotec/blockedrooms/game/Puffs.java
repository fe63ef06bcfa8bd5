/*
 * Places one item display per maze column and detects pickups by horizontal distance to the column
 * centre, not by collision. spawn first clears any earlier displays, then stores the geometry and
 * fills the map from geometry.puffColumns. tick depends on that geometry and returns nothing until
 * spawn has run. A collected puff is removed from the world and from the map in the same step, so
 * it can only be taken once.
 */
package me.quavotec.blockedrooms.game;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import me.quavotec.blockedrooms.maze.MazeGeometry;
import me.quavotec.blockedrooms.maze.MazeLayout;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.Display;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.Transformation;
import org.joml.AxisAngle4f;
import org.joml.Vector3f;

/**
 * Item displays showing snowballs (or snow blocks for big puffs) on maze columns.
 * Pickup is checked by distance to the column centre.
 */
final class Puffs {

    /**
     * Stored as a byte on every spawned display, marking it as a puff in its persistent data.
     */
    static final NamespacedKey TAG = new NamespacedKey("brooms", "puff");

    /**
     * The big flag chooses the item, scale, rotation and pickup reach.
     */
    private record Puff(ItemDisplay display, boolean big) {}

    /** Who grabbed which puff this tick. */
    record Pickup(Player player, boolean big) {}

    /**
     * The scales only change how the item looks. HEIGHT is how far the item sits above the floor's
     * top face.
     */
    private static final float SMALL_SCALE = 0.35f;
    private static final float BIG_SCALE = 0.40f;
    private static final double HEIGHT = 0.45;
    /**
     * Horizontal pickup distances in blocks. Both are under 1, which is why tick only checks the
     * 3x3 columns around a player.
     */
    private static final double SMALL_REACH = 0.6;
    private static final double BIG_REACH = 0.7;

    private final Random random = new Random();
    /**
     * Keys are packed by key(x, z) from world block coordinates, not maze-relative ones.
     */
    private final Map<Long, Puff> puffs = new HashMap<>(); // world (x, z) column -> puff
    private MazeGeometry geometry;

    void spawn(World world, MazeGeometry geometry, MazeLayout maze, double bigChance) {
        clear();
        this.geometry = geometry;
        ItemStack small = new ItemStack(Material.SNOWBALL);
        ItemStack big = new ItemStack(Material.SNOW_BLOCK);
        Transformation smallTransform = scaled(SMALL_SCALE);
        Transformation bigTransform = scaled(BIG_SCALE);
        for (int[] point : geometry.puffColumns(maze)) {
            // puffColumns yields offsets from the maze's min corner, so they are shifted into
            // world coordinates here.
            int x = geometry.minX() + point[0];
            int z = geometry.minZ() + point[1];
            // nextDouble is in [0, 1), so a bigChance of 0 makes no big puffs and 1 or more makes
            // them all big.
            boolean isBig = random.nextDouble() < bigChance;
            // The display is centred on the block with +0.5, and floorY + 1 is the top of the
            // floor block.
            Location at = new Location(world, x + 0.5, geometry.floorY() + 1 + HEIGHT, z + 0.5);
            ItemDisplay display = world.spawn(at, ItemDisplay.class, d -> {
                d.setItemStack(isBig ? big : small);
                d.setTransformation(isBig ? bigTransform : smallTransform);
                if (isBig) {
                    // Big puffs get a random heading instead of billboarding.
                    d.setRotation(random.nextFloat() * 90f, 0f);
                } else {
                    d.setBillboard(Display.Billboard.CENTER);
                }
                d.setBrightness(new Display.Brightness(15, 15));
                d.setViewRange(0.5f);
                // Non-persistent displays are not saved with the chunk, so none outlive a server
                // restart.
                d.setPersistent(false);
                d.getPersistentDataContainer().set(TAG, PersistentDataType.BYTE, (byte) 1);
            });
            puffs.put(key(x, z), new Puff(display, isBig));
        }
    }

    private static Transformation scaled(float scale) {
        return new Transformation(new Vector3f(), new AxisAngle4f(),
                new Vector3f(scale, scale, scale), new AxisAngle4f());
    }

    /** Removes and returns the puffs within reach of players standing at floor height. */
    List<Pickup> tick(List<Player> players) {
        List<Pickup> collected = new ArrayList<>();
        if (puffs.isEmpty() || geometry == null) {
            return collected;
        }
        for (Player player : players) {
            double y = player.getY();
            // Example: with floorY 64, only players whose y is between 64.5 and 66 are checked.
            if (y < geometry.floorY() + 0.5 || y > geometry.floorY() + 2) {
                continue; // not at floor height
            }
            // Math.floor handles negative coordinates: x = -0.3 gives block -1, while a plain int
            // cast would give 0.
            int bx = (int) Math.floor(player.getX());
            int bz = (int) Math.floor(player.getZ());
            for (int x = bx - 1; x <= bx + 1; x++) {
                for (int z = bz - 1; z <= bz + 1; z++) {
                    Puff puff = puffs.get(key(x, z));
                    if (puff == null) {
                        continue;
                    }
                    double dx = player.getX() - (x + 0.5);
                    double dz = player.getZ() - (z + 0.5);
                    double reach = puff.big() ? BIG_REACH : SMALL_REACH;
                    // Squared distances are compared, so no square root is needed. Example: a
                    // player at (10.9, 10.5) and a small puff in column (10, 10) give 0.16, which
                    // is within 0.36, so the puff is collected.
                    if (dx * dx + dz * dz <= reach * reach) {
                        puff.display().remove();
                        // Removed at once, so a later player in the same list cannot collect the
                        // same puff again this tick.
                        puffs.remove(key(x, z));
                        collected.add(new Pickup(player, puff.big()));
                    }
                }
            }
        }
        return collected;
    }

    /** Occupied columns as (x << 32 | z). */
    Set<Long> columns() {
        // A copy is returned, so callers cannot change the tracked map.
        return new HashSet<>(puffs.keySet());
    }

    void clear() {
        for (Puff puff : puffs.values()) {
            puff.display().remove();
        }
        puffs.clear();
    }

    static long key(int x, int z) {
        // x fills the high 32 bits. z is masked so a negative z does not spread sign bits into
        // them; for example x=1, z=-1 packs to 0x00000001FFFFFFFF.
        return ((long) x << 32) | (z & 0xffffffffL);
    }
}
