/*
 * Places maze floors block by block over many server ticks. build starts async loads of the first
 * part's chunks, and when all of them complete the job, back on the main thread, takes chunk
 * tickets, joins a FIFO queue and starts a one-tick repeating task if none is running. Each run of
 * the task steps the current job until a shared nanosecond deadline. A finished job releases its
 * tickets and runs its callback, and the task stops itself once the queue is empty. cancel and
 * shutdown take jobs out of both the queue and the current slot, and shutdown also cancels floors
 * whose chunks are still loading.
 */
package me.quavotec.blockedrooms.maze;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/// Builds maze floors in time slices so a single tick never does too much work. One floor at a
/// time: the chunks load first and are held by tickets while building, and a cancelled floor
/// frees its chunks immediately.
public final class MazeBuilder {
    /// One part of a possibly multi-layer floor, with its own layout.
    public record Part(MazeGeometry geometry, MazeLayout layout) {
    }

    private final Plugin plugin;
    private final ChunkTickets tickets;
    private final ArrayDeque<Job> queue = new ArrayDeque<>();
    private final List<Job> loading = new ArrayList<>();
    private long nanosPerTick;
    private Job current;
    private BukkitTask task;

    public MazeBuilder(Plugin plugin, ChunkTickets tickets, double millisPerTick) {
        this.plugin = plugin;
        this.tickets = tickets;
        // The per-tick budget has a 0.5 ms floor; 2.0 ms becomes 2,000,000 ns.
        this.nanosPerTick = (long) (Math.max(0.5, millisPerTick) * 1_000_000);
    }

    /// Queues a floor once its chunks have loaded. The first part's footprint is built; the Y span
    /// from [clearMinY]..[clearMaxY] widened to cover every part is set, and blocks outside every
    /// part become air.
    public Job build(World world, List<Part> parts, int clearMinY, int clearMaxY,
                     MazeTheme theme, Runnable onDone) {
        Job job = new Job(world, parts, clearMinY, clearMaxY, theme, onDone);
        loading.add(job);
        // parts must not be empty, since getFirst throws on an empty list. Only the first part's
        // footprint is loaded and built.
        MazeGeometry area = parts.getFirst().geometry();
        List<CompletableFuture<?>> loads = new ArrayList<>();
        for (int cx = area.minX() >> 4; cx <= (area.minX() + area.sizeX() - 1) >> 4; cx++) {
            for (int cz = area.minZ() >> 4; cz <= (area.minZ() + area.sizeZ() - 1) >> 4; cz++) {
                loads.add(world.getChunkAtAsync(cx, cz, true));
            }
        }
        // whenComplete runs even if a load failed, so the job is still queued. A callback that
        // arrives off the main thread is moved onto it, and it is dropped once the plugin is
        // disabled.
        CompletableFuture.allOf(loads.toArray(CompletableFuture[]::new)).whenComplete((ignored, error) -> {
            if (Bukkit.isPrimaryThread()) {
                job.chunksLoaded();
            } else if (plugin.isEnabled()) {
                Bukkit.getScheduler().runTask(plugin, job::chunksLoaded);
            }
        });
        return job;
    }

    /// Cancels every queued or loading floor, returning their chunk tickets. The builder can be
    /// reused after.
    public void shutdown() {
        // cancel leaves loading alone, so it is iterated directly and emptied after.
        for (Job job : loading) {
            job.cancel();
        }
        loading.clear();
        if (current != null) {
            current.cancel();
        }
        // Iterates over a copy because cancel removes the job from queue.
        for (Job job : new ArrayList<>(queue)) {
            job.cancel();
        }
        queue.clear();
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    private void tick() {
        // One deadline covers every job in this run. A job that starts after another finishes gets
        // only the time that is left, though it still builds at least 8 columns before the clock
        // is checked.
        long deadline = System.nanoTime() + nanosPerTick;
        while (true) {
            if (current == null) {
                current = queue.poll();
                if (current == null) {
                    // The timer is cancelled when idle, and chunksLoaded starts a new one for the
                    // next job.
                    task.cancel();
                    task = null;
                    return;
                }
            }
            // False means the deadline passed mid-job. current keeps the job, so the next tick
            // resumes at its saved column.
            if (!current.step(deadline)) {
                return;
            }
            Job finished = current;
            current = null;
            // current is cleared before finish so the loop moves on to the next queued job.
            finished.finish();
        }
    }

    public final class Job {
        private final World world;
        private final List<Part> parts;
        private final MazeGeometry area;
        private final int clearMinY;
        private final int clearMaxY;
        private final MazeTheme theme;
        private final Runnable onDone;
        /**
         * Per-part flags for the column being built, reused across columns instead of being
         * reallocated for each one.
         */
        private final boolean[] wall;
        private final boolean[] center;
        /**
         * The next column to build: x advances first, then z, and the position persists between
         * steps.
         */
        private int lx;
        private int lz;
        private ChunkTickets.Lease chunks;
        private boolean cancelled;
        private boolean done;

        private Job(World world, List<Part> parts, int clearMinY, int clearMaxY, MazeTheme theme, Runnable onDone) {
            this.world = world;
            this.parts = parts;
            this.area = parts.getFirst().geometry();
            int min = clearMinY;
            int max = clearMaxY;
            for (Part part : parts) {
                min = Math.min(min, part.geometry().floorY());
                max = Math.max(max, part.geometry().roofY());
            }
            // The Y range is widened to cover all parts, then clamped to the world. For example,
            // 60..70 with a part from 64 to 75 becomes 60..75, capped at maxHeight - 1.
            this.clearMinY = Math.max(min, world.getMinHeight());
            this.clearMaxY = Math.min(max, world.getMaxHeight() - 1);
            this.theme = theme;
            this.onDone = onDone;
            this.wall = new boolean[parts.size()];
            this.center = new boolean[parts.size()];
        }

        private void chunksLoaded() {
            // A cancel or a plugin disable may have happened while the chunks were loading. In
            // that case the job never takes tickets or enters the queue.
            loading.remove(this);
            if (cancelled || !plugin.isEnabled()) {
                return;
            }
            chunks = tickets.acquire(world, area);
            queue.add(this);
            if (task == null) {
                task = Bukkit.getScheduler().runTaskTimer(plugin, MazeBuilder.this::tick, 1L, 1L);
            }
        }

        /// Builds columns until the deadline; true once the floor is finished. The clock is only
        /// read every 8 columns.
        private boolean step(long deadline) {
            int columns = 0;
            while (lz < area.sizeZ()) {
                buildColumn(lx, lz);
                if (++lx == area.sizeX()) {
                    lx = 0;
                    lz++;
                }
                columns++;
                // Returning the finished status here covers the case where the deadline hits just
                // as the last column is placed.
                if ((columns & 7) == 0 && System.nanoTime() > deadline) {
                    return lz >= area.sizeZ();
                }
            }
            return true;
        }

        /// One (lx, lz) column from all parts, skipping blocks that already have the right type.
        private void buildColumn(int lx, int lz) {
            // The flags depend only on (lx, lz), so they are computed once per part and reused for
            // every y.
            for (int i = 0; i < parts.size(); i++) {
                Part part = parts.get(i);
                wall[i] = part.geometry().isWall(part.layout(), lx, lz);
                center[i] = !wall[i] && part.geometry().isCellCenter(lx, lz);
            }
            int x = area.minX() + lx;
            int z = area.minZ() + lz;
            for (int y = clearMinY; y <= clearMaxY; y++) {
                Material block = Material.AIR;
                // The first part whose floor-to-roof span contains y decides the block, so earlier
                // parts win where spans overlap. A y outside every part stays AIR, which clears
                // the widened range.
                for (int i = 0; i < parts.size(); i++) {
                    MazeGeometry geometry = parts.get(i).geometry();
                    if (y >= geometry.floorY() && y <= geometry.roofY()) {
                        block = blockAt(geometry, wall[i], center[i], y);
                        break;
                    }
                }
                Block at = world.getBlockAt(x, y, z);
                // Unchanged blocks are skipped to save updates, and false asks Bukkit not to apply
                // physics.
                if (at.getType() != block) {
                    at.setType(block, false);
                }
            }
        }

        private Material blockAt(MazeGeometry geometry, boolean wall, boolean center, int y) {
            // The floor is checked first, so wall columns also stand on the floor material, and
            // the roof layer above walls follows the roof rules.
            if (y == geometry.floorY()) {
                return theme.floor();
            }
            if (y == geometry.roofY()) {
                // Open parts leave the roof layer as air; closed ones put the roof-light material
                // over cell centers.
                if (!geometry.closed()) {
                    return Material.AIR;
                }
                return center ? theme.roofLight() : theme.roof();
            }
            if (wall) {
                return theme.wall();
            }
            if (center && y == geometry.topY() && !geometry.closed() && theme.openLights()) {
                // Open parts have no roof light, so the cell center gets a light block at wall-top height.
                return Material.LIGHT;
            }
            return Material.AIR;
        }

        private void finish() {
            // done is set before the callback, so a cancel from inside onDone returns early.
            done = true;
            releaseChunks();
            onDone.run();
        }

        /// Cancels a queued or running build and frees its chunks; blocks already placed stay.
        public void cancel() {
            if (done || cancelled) {
                return;
            }
            cancelled = true;
            // Removing the job from queue and clearing current stops tick from stepping it again.
            // A job still waiting on chunk loads has no lease, so releaseChunks does nothing for
            // it.
            queue.remove(this);
            if (current == this) {
                current = null;
            }
            releaseChunks();
        }

        private void releaseChunks() {
            if (chunks != null) {
                chunks.release();
                chunks = null;
            }
        }

        /// Fraction of the footprint's columns placed.
        public double progress() {
            // Example: sizeX 10 and sizeZ 4 at lx 5, lz 2 gives (20 + 5) / 40 = 0.625.
            return (lz * (double) area.sizeX() + lx) / ((double) area.sizeX() * area.sizeZ());
        }
    }
}
