/*
 * Places barrel props on free floor cells of a maze and maps each barrel's click hitbox back to
 * the item it holds. spawn scans the maze grid, drops walls, taken cells and cells near players,
 * shuffles the rest, then spawns three tagged, non-persistent entities per item and records them
 * under the hitbox's UUID. contentOf and remove look barrels up by that UUID. clear despawns
 * everything recorded, and spawn calls it first, so one instance only ever tracks the barrels of
 * its latest spawn.
 */
package me.quavotec.blockedrooms.game;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import me.quavotec.blockedrooms.maze.MazeGeometry;
import me.quavotec.blockedrooms.maze.MazeLayout;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.Transformation;
import org.joml.AxisAngle4f;
import org.joml.Vector3f;

/** The barrels hidden in a maze, each carrying an item. */
final class Barrels {

    /** Tags every barrel part, so clicks can tell a barrel from ordinary world props. */
    static final NamespacedKey TAG = new NamespacedKey("brooms", "barrel");

    /** How large a displayed barrel is, relative to a full block. */
    private static final float SCALE = 0.8f / 1.5f;

    /** One hidden barrel: a hitbox to click, the display part, and the floating label above it. */
    private record Barrel(Interaction hitbox, ItemDisplay display, TextDisplay label, ShopItem content) {
        /**
         * Despawns all three entities; dropping the map entry is left to the caller.
         */
        void remove() {
            hitbox.remove();
            display.remove();
            label.remove();
        }
    }

    /**
     * Shared by the spot shuffle and each display's random quarter-turn.
     */
    private final Random random = new Random();
    /**
     * Keyed by the Interaction's UUID because clicks land on the hitbox; the display and label are
     * reached only through this record.
     */
    private final Map<UUID, Barrel> byHitbox = new HashMap<>();

    /** Whether the entity is one of our barrels. */
    static boolean isBarrel(Entity entity) {
        // Only the key's presence matters, not its byte value; mark sets it on the display, hitbox
        // and label alike, so a click on any of them passes.
        return entity.getPersistentDataContainer().has(TAG);
    }

    /** Hides one {@code contents} entry per floor cell, avoiding walls, taken cells and players. */
    void spawn(List<ShopItem> contents, World world, MazeGeometry geometry, MazeLayout maze,
               Set<Long> taken, List<Player> players, Function<ShopItem, Component> label) {
        // Despawns the previous set first, so repeated spawns never leave entities the map no
        // longer tracks.
        clear();
        List<int[]> spots = new ArrayList<>();
        // lx and lz are grid indices for isWall; x and z add minX/minZ to get world block
        // coordinates for the taken keys, the player check and spawning.
        for (int lx = 0; lx < geometry.sizeX(); lx++) {
            for (int lz = 0; lz < geometry.sizeZ(); lz++) {
                int x = geometry.minX() + lx;
                int z = geometry.minZ() + lz;
                if (!geometry.isWall(maze, lx, lz)
                        && !taken.contains(Puffs.key(x, z)) && !nearPlayer(x, z, players)) {
                    spots.add(new int[]{x, z});
                }
            }
        }
        // Shuffling gives each content a random free cell; the loop below then takes spots in list
        // order.
        Collections.shuffle(spots, random);

        ItemStack barrel = new ItemStack(Material.BARREL);
        Transformation smaller = new Transformation(new Vector3f(), new AxisAngle4f(),
                new Vector3f(SCALE, SCALE, SCALE), new AxisAngle4f());
        // Fewer spots than contents leaves the extra contents unplaced, e.g. 5 items and 3 free
        // cells give 3 barrels.
        for (int i = 0; i < Math.min(contents.size(), spots.size()); i++) {
            ShopItem content = contents.get(i);
            // Adding 0.5 centres the entities in the block, the same centre nearPlayer measures
            // from.
            double x = spots.get(i)[0] + 0.5;
            double z = spots.get(i)[1] + 0.5;
            // floor is the block above floorY, so entities stand on top of the floor blocks.
            double floor = geometry.floorY() + 1;
            // The display is raised by half the scaled size, about 0.27, so a model centred on its
            // location reaches from the floor up to SCALE.
            ItemDisplay display = world.spawn(new Location(world, x, floor + SCALE / 2, z),
                    ItemDisplay.class, d -> {
                        d.setItemStack(barrel);
                        d.setTransformation(smaller);
                        // Yaw is 0, 90, 180 or 270 degrees, varying barrels while keeping them
                        // aligned to the grid.
                        d.setRotation(90f * random.nextInt(4), 0);
                        mark(d);
                    });
            // A full 1x1 block hitbox, larger than the shrunken barrel, whose UUID becomes the map
            // key.
            Interaction hitbox = world.spawn(new Location(world, x, floor, z), Interaction.class, box -> {
                box.setInteractionWidth(1f);
                box.setInteractionHeight(1f);
                box.setResponsive(true);
                mark(box);
            });
            TextDisplay text = world.spawn(new Location(world, x, floor + 1, z), TextDisplay.class, t -> {
                t.text(label.apply(content));
                t.setBillboard(Display.Billboard.CENTER);
                // A small view-range factor means the label only renders for players close by.
                t.setViewRange(0.5f);
                mark(t);
            });
            // The barrel is recorded only after all three parts exist.
            byHitbox.put(hitbox.getUniqueId(), new Barrel(hitbox, display, text, content));
        }
    }

    /** Whether a spawn spot lies within 1.5 blocks of a player. */
    private static boolean nearPlayer(int x, int z, List<Player> players) {
        // Compares squared horizontal distance to 2.25, skipping a square root; height is ignored.
        // A player at (10.2, 5.9) against cell (10, 5) gives dx -0.3, dz 0.4, 0.25 < 2.25, so
        // near.
        for (Player player : players) {
            double dx = player.getX() - (x + 0.5);
            double dz = player.getZ() - (z + 0.5);
            if (dx * dx + dz * dz < 1.5 * 1.5) {
                return true;
            }
        }
        return false;
    }

    private static void mark(Entity entity) {
        // Non-persistent parts are not saved with the chunk; the tag is what isBarrel checks.
        entity.setPersistent(false);
        entity.getPersistentDataContainer().set(TAG, PersistentDataType.BYTE, (byte) 1);
    }

    /** The item inside the barrel behind a clicked hitbox. */
    ShopItem contentOf(Entity hitbox) {
        // Returns null for anything that is not a current hitbox, such as a barrel's display or
        // label, or a barrel already removed.
        Barrel barrel = byHitbox.get(hitbox.getUniqueId());
        return barrel == null ? null : barrel.content();
    }

    /** Removes one barrel. */
    void remove(Entity hitbox) {
        // Removing from the map first makes a second call for the same hitbox do nothing.
        Barrel barrel = byHitbox.remove(hitbox.getUniqueId());
        if (barrel != null) {
            barrel.remove();
        }
    }

    void clear() {
        for (Barrel barrel : byHitbox.values()) {
            barrel.remove();
        }
        // Emptied after the loop, not during it, so iterating values is not disturbed.
        byHitbox.clear();
    }
}
