/*
 * Generates and stores which walls between grid cells are open. Cells are indexed cx + cz * width,
 * and each cell owns only its east and south walls; west and north are read from the neighbour.
 * generate runs a depth-first carve, then addLoops, then removeDeadEnds, all drawing from one
 * Random. The isOpen accessors return false outside the grid, so border walls always read as
 * closed.
 */
package me.quavotec.blockedrooms.maze;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/// The topology of a maze: a perfect recursive backtracker maze leaves one path between any two
/// cells. Generation then optionally opens extra walls to form loops and opens dead ends into a
/// neighbour.
public final class MazeLayout {
    private final int width;
    private final int depth;
    private final boolean[] openEast;
    private final boolean[] openSouth;

    private MazeLayout(int width, int depth) {
        this.width = width;
        this.depth = depth;
        // openEast in the last column and openSouth in the last row are never set, and the
        // accessors ignore them.
        this.openEast = new boolean[width * depth];
        this.openSouth = new boolean[width * depth];
    }

    /// Generation keeping every dead end; the same random seed gives the same maze.
    public static MazeLayout generate(int width, int depth, double loops, Random random) {
        return generate(width, depth, loops, 1.0, random);
    }

    /// [deadEndsKept] is the fraction of dead ends left alone; the others are opened into a
    /// neighbouring cell.
    public static MazeLayout generate(int width, int depth, double loops, double deadEndsKept, Random random) {
        MazeLayout maze = generatePerfect(width, depth, random);
        maze.addLoops(loops, random);
        maze.removeDeadEnds(deadEndsKept, random);
        return maze;
    }

    private static MazeLayout generatePerfect(int width, int depth, Random random) {
        if (width < 1 || depth < 1) {
            throw new IllegalArgumentException("A maze needs at least one cell: " + width + " x " + depth);
        }
        MazeLayout maze = new MazeLayout(width, depth);
        boolean[] visited = new boolean[width * depth];
        // Each cell is pushed at most once because it is marked visited when pushed, so width *
        // depth slots are enough.
        int[] stack = new int[width * depth];
        int top = 0;
        // The carve starts from a random cell. It extends the stack top to a random unvisited
        // neighbour, opening the wall between them, and pops when no such neighbour is left. This
        // visits every cell and yields a spanning tree.
        int start = random.nextInt(width * depth);
        stack[top++] = start;
        visited[start] = true;
        int[] options = new int[4];
        while (top > 0) {
            int cell = stack[top - 1];
            int cx = cell % width;
            int cz = cell / width;
            int count = 0;
            if (cx > 0 && !visited[cell - 1]) {
                options[count++] = cell - 1;
            }
            if (cx < width - 1 && !visited[cell + 1]) {
                options[count++] = cell + 1;
            }
            if (cz > 0 && !visited[cell - width]) {
                options[count++] = cell - width;
            }
            if (cz < depth - 1 && !visited[cell + width]) {
                options[count++] = cell + width;
            }
            if (count == 0) {
                top--;
                continue;
            }
            int next = options[random.nextInt(count)];
            maze.open(cell, next);
            visited[next] = true;
            stack[top++] = next;
        }
        return maze;
    }

    /// Opens [loops] * cells extra random walls, as far as closed walls remain.
    private void addLoops(double loops, Random random) {
        // Example: a 10 x 10 maze with loops 0.1 opens round(10.0) = 10 extra walls; negative
        // loops open none.
        int extra = (int) Math.round(Math.max(0.0, loops) * width * depth);
        if (extra == 0) {
            return;
        }
        // Every still-closed wall is encoded as a cell key (east = cell*2, south = cell*2 + 1).
        List<Integer> closed = new ArrayList<>();
        for (int cz = 0; cz < depth; cz++) {
            for (int cx = 0; cx < width; cx++) {
                int cell = cx + cz * width;
                // Border walls are left out; only walls between two cells are candidates.
                if (cx < width - 1 && !openEast[cell]) {
                    closed.add(cell * 2);
                }
                if (cz < depth - 1 && !openSouth[cell]) {
                    closed.add(cell * 2 + 1);
                }
            }
        }
        Collections.shuffle(closed, random);
        // Taking the first extra walls of the shuffled list picks distinct walls without repeats.
        // If fewer closed walls remain, all of them are opened.
        for (int i = 0; i < Math.min(extra, closed.size()); i++) {
            int wall = closed.get(i);
            if (wall % 2 == 0) {
                openEast[wall / 2] = true;
            } else {
                openSouth[wall / 2] = true;
            }
        }
    }

    /// Opens each dead end not kept into a closed neighbour, preferring a neighbour that is itself
    /// a dead end.
    private void removeDeadEnds(double kept, Random random) {
        if (kept >= 1.0) {
            return;
        }
        List<Integer> deadEnds = new ArrayList<>();
        // Dead ends are cells with exactly one opening, so a single-cell maze has none.
        for (int cell = 0; cell < width * depth; cell++) {
            if (openings(cell) == 1) {
                deadEnds.add(cell);
            }
        }
        Collections.shuffle(deadEnds, random);
        for (int cell : deadEnds) {
            // Earlier openings may already have turned this cell into a corridor.
            if (openings(cell) != 1 || random.nextDouble() < kept) {
                continue;
            }
            List<Integer> closed = new ArrayList<>();
            List<Integer> closedDeadEnds = new ArrayList<>();
            for (int neighbour : neighbours(cell)) {
                if (!isOpen(cell, neighbour)) {
                    closed.add(neighbour);
                    // Joining two dead ends removes both of them with a single opening.
                    if (openings(neighbour) == 1) {
                        closedDeadEnds.add(neighbour);
                    }
                }
            }
            // A cell whose only neighbour is already open, as in a 1 x 2 maze, has no options and
            // is left unchanged.
            List<Integer> options = closedDeadEnds.isEmpty() ? closed : closedDeadEnds;
            if (!options.isEmpty()) {
                open(cell, options.get(random.nextInt(options.size())));
            }
        }
    }

    private List<Integer> neighbours(int cell) {
        int cx = cell % width;
        int cz = cell / width;
        List<Integer> neighbours = new ArrayList<>(4);
        if (cx > 0) {
            neighbours.add(cell - 1);
        }
        if (cx < width - 1) {
            neighbours.add(cell + 1);
        }
        if (cz > 0) {
            neighbours.add(cell - width);
        }
        if (cz < depth - 1) {
            neighbours.add(cell + width);
        }
        return neighbours;
    }

    private boolean isOpen(int a, int b) {
        // Callers pass grid neighbours only, and the lower index owns the wall between them.
        int low = Math.min(a, b);
        // In a one-wide maze neighbours one apart are north/south of each other.
        return Math.max(a, b) - low == 1 && width > 1 ? openEast[low] : openSouth[low];
    }

    /// How many of the cell's walls are open.
    int openings(int cell) {
        int cx = cell % width;
        int cz = cell / width;
        int count = 0;
        if (isOpenEast(cx, cz)) {
            count++;
        }
        if (isOpenWest(cx, cz)) {
            count++;
        }
        if (isOpenSouth(cx, cz)) {
            count++;
        }
        if (isOpenNorth(cx, cz)) {
            count++;
        }
        return count;
    }

    private void open(int a, int b) {
        int low = Math.min(a, b);
        int high = Math.max(a, b);
        // Same rule as isOpen: a horizontal pair sets the lower cell's east wall, and any other
        // pair sets its south wall.
        if (high - low == 1 && width > 1) {
            openEast[low] = true;
        } else {
            openSouth[low] = true;
        }
    }

    public int width() {
        return width;
    }

    public int depth() {
        return depth;
    }

    public boolean isOpenEast(int cx, int cz) {
        // The bounds checks turn out-of-grid and border queries into false, so callers may pass -1
        // or the last index at the edge.
        return cx >= 0 && cx < width - 1 && cz >= 0 && cz < depth && openEast[cx + cz * width];
    }

    public boolean isOpenSouth(int cx, int cz) {
        return cz >= 0 && cz < depth - 1 && cx >= 0 && cx < width && openSouth[cx + cz * width];
    }

    public boolean isOpenWest(int cx, int cz) {
        return isOpenEast(cx - 1, cz);
    }

    public boolean isOpenNorth(int cx, int cz) {
        return isOpenSouth(cx, cz - 1);
    }
}
