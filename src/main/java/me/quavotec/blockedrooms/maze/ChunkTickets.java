/*
 * Keeps chunks loaded for maze areas. acquire turns a block area into a chunk rectangle, counts
 * one reference per chunk and adds the plugin's chunk ticket on the first reference. Lease.release
 * decrements the counts and removes a ticket when its last holder lets go. All leases share one
 * count map, keyed by world name and chunk coordinates.
 */
package me.quavotec.blockedrooms.maze;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.World;
import org.bukkit.plugin.Plugin;

/// Plugin-owned chunk tickets with reference counts, so overlapping leases share a ticket.
public final class ChunkTickets {
    private final Plugin plugin;
    private final Map<String, Integer> holders = new HashMap<>();

    public ChunkTickets(Plugin plugin) {
        this.plugin = plugin;
    }

    /// Adds a reference to every chunk the area covers, ticketing the chunks gaining their first.
    public Lease acquire(World world, MazeGeometry area) {
        // Blocks map to chunks by an arithmetic shift, which floors negatives: minX -5 with sizeX
        // 40 spans blocks -5..34, which is chunks -1..2.
        Lease lease = new Lease(world,
                area.minX() >> 4, (area.minX() + area.sizeX() - 1) >> 4,
                area.minZ() >> 4, (area.minZ() + area.sizeZ() - 1) >> 4);
        lease.forEachChunk((cx, cz) -> {
            // merge returns the new count, so only the 0 to 1 transition adds a ticket.
            if (holders.merge(key(world, cx, cz), 1, Integer::sum) == 1) {
                world.addPluginChunkTicket(cx, cz, plugin);
            }
        });
        return lease;
    }

    private static String key(World world, int cx, int cz) {
        return world.getName() + ":" + cx + ":" + cz;
    }

    /// Drops the tickets no other lease still holds.
    public final class Lease {
        private final World world;
        private final int minCx;
        private final int maxCx;
        private final int minCz;
        private final int maxCz;
        private boolean released;

        private Lease(World world, int minCx, int maxCx, int minCz, int maxCz) {
            this.world = world;
            this.minCx = minCx;
            this.maxCx = maxCx;
            this.minCz = minCz;
            this.maxCz = maxCz;
        }

        public void release() {
            // Release is idempotent, because a second call must not decrement the shared counts
            // again.
            if (released) {
                return;
            }
            released = true;
            forEachChunk((cx, cz) -> {
                // The remapping returns null for the last holder, which deletes the entry. Any
                // null result, including one for a key that was never counted, removes the ticket.
                Integer left = holders.computeIfPresent(key(world, cx, cz),
                        (key, count) -> count > 1 ? count - 1 : null);
                if (left == null) {
                    world.removePluginChunkTicket(cx, cz, plugin);
                }
            });
        }

        private void forEachChunk(ChunkAction action) {
            for (int cx = minCx; cx <= maxCx; cx++) {
                for (int cz = minCz; cz <= maxCz; cz++) {
                    action.run(cx, cz);
                }
            }
        }
    }

    private interface ChunkAction {
        void run(int cx, int cz);
    }
}
