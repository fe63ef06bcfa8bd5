/*
 * Holds the geometry, layout and readiness of an arena's original and clone mazes, and runs at
 * most one build at a time through the plugin's maze builder. buildBoth and rebuild cancel any
 * running job, generate random layouts and clear the ready flags. The new layouts are stored and
 * marked ready only in the builder's completion callback. Callers poll ready, building and
 * progress, and call markUsed once a maze has been played, so it must be rebuilt before it counts
 * as ready again.
 */
package me.quavotec.blockedrooms.game;

import java.util.List;
import java.util.Locale;
import java.util.Random;

import me.quavotec.blockedrooms.BlockedRooms;
import me.quavotec.blockedrooms.arena.Arena;
import me.quavotec.blockedrooms.maze.MazeBuilder;
import me.quavotec.blockedrooms.maze.MazeGeometry;
import me.quavotec.blockedrooms.maze.MazeLayout;

import org.bukkit.World;

/**
 * Keeps the two mazes of an arena, the original and its clone, and
 * builds or rebuilds them with fresh random layouts.
 */
public final class Mazes {

    public static final int ORIGINAL = 0;
    public static final int CLONE = 1;

    // Job slot for a build covering both mazes.
    private static final int BOTH = -1;

    /**
     * Indexed by ORIGINAL and CLONE, and used only for rebuild's log message.
     */
    private static final String[] NAMES = {"original", "clone"};

    private final BlockedRooms plugin;
    private final Arena arena;
    private final Random random = new Random();

    private final MazeGeometry[] geometry = new MazeGeometry[2];
    private final MazeLayout[] layout = new MazeLayout[2];
    /**
     * True only between a completed build of that slot and the next markUsed or build start, so a
     * half-built maze never reads as ready.
     */
    private final boolean[] fresh = new boolean[2];
    private MazeBuilder.Job job;
    /**
     * Which slot the current job covers (ORIGINAL, CLONE or BOTH); it means something only while
     * job is non-null.
     */
    private int jobSlot;

    public Mazes(BlockedRooms plugin, Arena arena) {
        this.plugin = plugin;
        this.arena = arena;
    }

    /** Clear and rebuild both mazes at once. */
    public void buildBoth(Runnable whenBuilt) {
        // Cancelling comes before the area check, so an old job is aborted even when this call
        // then returns without building.
        cancel();
        MazeGeometry original = arena.geometry();
        MazeGeometry clone = arena.cloneGeometry();
        World world = arena.world();
        if (original == null || world == null
                || original.cellsX() < 1 || original.cellsZ() < 1) {
            plugin.getLogger().warning(
                    "Can't build mazes in arena " + arena.name() + ": no maze area set up.");
            return;
        }
        MazeLayout a = generate(original);
        MazeLayout b = generate(clone);
        // geometry and layout keep their old values until the callback; only the ready flags drop
        // now.
        fresh[ORIGINAL] = false;
        fresh[CLONE] = false;
        // Covers both mazes' heights, e.g. original floor 60 and roof 70 with clone floor 62 and
        // roof 75 give 60 to 75.
        int yLow = Math.min(original.floorY(), clone.floorY());
        int yHigh = Math.max(original.roofY(), clone.roofY());
        // Widen the stored build range to cover everything this build clears.
        int builtLow = arena.hasBuiltRange() ? Math.min(yLow, arena.builtMinY()) : yLow;
        int builtHigh = arena.hasBuiltRange() ? Math.max(yHigh, arena.builtMaxY()) : yHigh;
        // Saved before clearing starts, so the persisted range already includes every layer this
        // build may touch.
        arena.setBuiltRange(builtLow, builtHigh);
        plugin.arenas().save(arena);
        plugin.getLogger().info("Building new mazes in arena "
                + arena.name() + " (" + original.cellsX() + " x "
                + original.cellsZ() + " cells, original + clone).");
        long startedAt = System.currentTimeMillis();
        jobSlot = BOTH;
        job = plugin.mazeBuilder().build(world,
                List.of(new MazeBuilder.Part(original, a), new MazeBuilder.Part(clone, b)), builtLow,
                builtHigh, plugin.settings().theme(), () -> {
                    // Cleared first so building() is false while whenBuilt runs.
                    job = null;
                    geometry[ORIGINAL] = original;
                    geometry[CLONE] = clone;
                    layout[ORIGINAL] = a;
                    layout[CLONE] = b;
                    fresh[ORIGINAL] = true;
                    fresh[CLONE] = true;
                    // Once finished, only the new mazes' height range is left built.
                    arena.setBuiltRange(yLow, yHigh);
                    plugin.arenas().save(arena);
                    logBuilt("Mazes", startedAt);
                    if (whenBuilt != null) {
                        whenBuilt.run();
                    }
                });
    }

    /** Clear and rebuild one maze with a fresh random layout. */
    public void rebuild(int slot) {
        // Needs geometry from an earlier completed buildBoth, otherwise it returns without
        // cancelling anything.
        MazeGeometry at = geometry[slot];
        World world = arena.world();
        if (at == null || world == null) {
            return;
        }
        cancel();
        // Only the layout changes; the build spans just this maze's floor to roof, and the arena's
        // stored built range is left alone.
        MazeLayout next = generate(at);
        fresh[slot] = false;
        long startedAt = System.currentTimeMillis();
        jobSlot = slot;
        job = plugin.mazeBuilder().build(world,
                List.of(new MazeBuilder.Part(at, next)), at.floorY(), at.roofY(),
                plugin.settings().theme(), () -> {
                    job = null;
                    layout[slot] = next;
                    fresh[slot] = true;
                    logBuilt("The " + NAMES[slot] + " maze", startedAt);
                });
    }

    private MazeLayout generate(MazeGeometry at) {
        return MazeLayout.generate(at.cellsX(), at.cellsZ(),
                plugin.settings().loops(), plugin.settings().deadEnds(), random);
    }

    private void logBuilt(String what, long startedAt) {
        plugin.getLogger().info(
                String.format(Locale.ROOT, "%s in arena %s built in %.1f s.",
                        what, arena.name(), (System.currentTimeMillis() - startedAt) / 1000.0));
    }

    /** Abort the in-flight build, if any. Safe to call with no job running. */
    public void cancel() {
        if (job != null) {
            job.cancel();
            job = null;
        }
    }

    public boolean building() {
        return job != null;
    }

    public boolean building(int slot) {
        // A job covering both mazes counts as building for either slot.
        return job != null && (jobSlot == slot || jobSlot == BOTH);
    }

    public boolean ready(int slot) {
        return fresh[slot] && !building(slot);
    }

    public boolean bothReady() {
        return ready(ORIGINAL) && ready(CLONE);
    }

    /** Mark a maze as used so it is no longer ready. */
    public void markUsed(int slot) {
        // Does not cancel a running build; a rebuild that completes sets the flag again.
        fresh[slot] = false;
    }

    public void markAllUsed() {
        fresh[ORIGINAL] = false;
        fresh[CLONE] = false;
    }

    /** Build progress, or -1 when idle. */
    public double progress() {
        return job == null ? -1 : job.progress();
    }

    public MazeGeometry geometry(int slot) {
        return geometry[slot];
    }

    public MazeLayout layout(int slot) {
        return layout[slot];
    }
}
