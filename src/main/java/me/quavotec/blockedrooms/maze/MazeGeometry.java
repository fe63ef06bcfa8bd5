/*
 * Maps between a MazeLayout's cells and the block columns of one room. Along each axis, local
 * offset 0 and every multiple of the pitch is a wall line, and the floorWidth blocks between two
 * lines form a cell. isWall combines that grid with the layout's openings, and block placement,
 * light columns and position lookups all share the same arithmetic. Leftover columns past the last
 * whole cell count as wall.
 */
package me.quavotec.blockedrooms.maze;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/// A maze room's block grid: floorWidth-wide cells separated by 1-wide wall lines, a floor at
/// floorY, the wall tops at floorY + wallHeight, and the roof layer at floorY + wallHeight + 1.
/// All local coordinates are offsets from (minX, minZ).
public final class MazeGeometry {
    public static final int WALL_WIDTH = 1;

    private final int minX;
    private final int floorY;
    private final int minZ;
    private final int sizeX;
    private final int sizeZ;
    private final int floorWidth;
    private final int wallHeight;
    private final boolean closed;
    private final int cellsX;
    private final int cellsZ;

    public MazeGeometry(int minX, int floorY, int minZ, int maxX, int maxZ,
                        int floorWidth, int wallHeight, boolean closed) {
        if (floorWidth < 1 || wallHeight < 1) {
            throw new IllegalArgumentException("floor width and wall height must be at least 1");
        }
        // Corners may be given in either order: the minimum is taken and the size is inclusive, so
        // 10 and 14 give size 5.
        this.minX = Math.min(minX, maxX);
        this.minZ = Math.min(minZ, maxZ);
        this.floorY = floorY;
        this.sizeX = Math.abs(maxX - minX) + 1;
        this.sizeZ = Math.abs(maxZ - minZ) + 1;
        this.floorWidth = floorWidth;
        this.wallHeight = wallHeight;
        this.closed = closed;
        this.cellsX = cellsFor(sizeX, floorWidth);
        this.cellsZ = cellsFor(sizeZ, floorWidth);
    }

    /// Cells fitting one axis: size = cells * (floorWidth + 1) + 1.
    public static int cellsFor(int size, int floorWidth) {
        // Example: size 17 with floorWidth 3 gives 16 / 4 = 4 cells, and size 18 also gives 4,
        // leaving one extra column. Sizes below floorWidth + 2 give 0.
        return Math.max(0, (size - 1) / (floorWidth + 1));
    }

    /// Blocks between the lines of grid neighbours.
    public int pitch() {
        return floorWidth + WALL_WIDTH;
    }

    /// Whether a local column is wall: intersections always are, lines only outside openings.
    public boolean isWall(MazeLayout maze, int lx, int lz) {
        int pitch = pitch();
        int cx = lx / pitch;
        int cz = lz / pitch;
        // With pitch 4, lx 4 is on a line and belongs to cx 1, so the opening checked is the east
        // side of cell 0. At lx 0 that cell is -1, which isOpenEast rejects, so the border is
        // wall.
        boolean onLineX = lx % pitch == 0;
        boolean onLineZ = lz % pitch == 0;
        if (onLineX && onLineZ) {
            return true;
        }
        if (onLineX) {
            return cz >= cellsZ || !maze.isOpenEast(cx - 1, cz);
        }
        if (onLineZ) {
            return cx >= cellsX || !maze.isOpenSouth(cx, cz - 1);
        }
        // A column inside a cell is open; only the remainder past the last full cell is wall.
        return cx >= cellsX || cz >= cellsZ;
    }

    /// Whether a local column is a cell's middle — where the lights sit.
    public boolean isCellCenter(int lx, int lz) {
        int pitch = pitch();
        // middle is the first block after the line plus half the floor, rounded down. floorWidth 3
        // gives 2, and floorWidth 4 also gives 2, the lower of the two middle blocks.
        int middle = 1 + (floorWidth - 1) / 2;
        return lx % pitch == middle && lz % pitch == middle && lx / pitch < cellsX && lz / pitch < cellsZ;
    }

    /// First world column inside a cell, just past its wall line.
    public int cellMinX(int cx) {
        return minX + cx * pitch() + WALL_WIDTH;
    }

    public int cellMinZ(int cz) {
        return minZ + cz * pitch() + WALL_WIDTH;
    }

    /// Exact geometric center of a cell's block span.
    public double cellCenterX(int cx) {
        // Example: with minX 0 and floorWidth 3, cell 0 spans blocks 1..3, so its center is 1 +
        // 1.5 = 2.5.
        return cellMinX(cx) + floorWidth / 2.0;
    }

    public double cellCenterZ(int cz) {
        return cellMinZ(cz) + floorWidth / 2.0;
    }

    /// Local (lx, lz) columns on a two-block lattice through the cell middles and the openings
    /// towards their east and south neighbours, each listed once.
    public List<int[]> puffColumns(MazeLayout maze) {
        int middle = 1 + (floorWidth - 1) / 2;
        Set<Long> taken = new HashSet<>();
        List<int[]> columns = new ArrayList<>();
        for (int cx = 0; cx < cellsX; cx++) {
            for (int cz = 0; cz < cellsZ; cz++) {
                int lx = cx * pitch() + middle;
                int lz = cz * pitch() + middle;
                // Only columns at an even offset from cell 0's middle are kept. With pitch 4 every
                // middle qualifies; with an odd pitch only every other cell's middle does.
                if ((lx - middle) % 2 == 0 && (lz - middle) % 2 == 0) {
                    addColumn(columns, taken, lx, lz);
                }
                // Columns through the opening into the east and south neighbours.
                for (int step = 1; step < pitch(); step++) {
                    if (maze.isOpenEast(cx, cz) && (lx + step - middle) % 2 == 0) {
                        addColumn(columns, taken, lx + step, lz);
                    }
                    if (maze.isOpenSouth(cx, cz) && (lz + step - middle) % 2 == 0) {
                        addColumn(columns, taken, lx, lz + step);
                    }
                }
            }
        }
        return columns;
    }

    private static void addColumn(List<int[]> columns, Set<Long> taken, int lx, int lz) {
        // lx goes in the high 32 bits and lz in the low ones, so one long identifies the column
        // for de-duplication.
        if (taken.add(((long) lx << 32) | (lz & 0xFFFFFFFFL))) {
            columns.add(new int[]{lx, lz});
        }
    }

    /// Nearest cell index for a world coordinate (clamped to the grid).
    public int cellX(double x) {
        // Rounds the offset from cell 0's center in pitches: with pitch 4 and center 2.5, x 9.9
        // gives round(1.85) = 2. The result is clamped to 0..cellsX - 1.
        return clamp((int) Math.round((x - cellCenterX(0)) / pitch()), cellsX - 1);
    }

    public int cellZ(double z) {
        return clamp((int) Math.round((z - cellCenterZ(0)) / pitch()), cellsZ - 1);
    }

    /// Expanding-ring search for the nearest open column to a local position, as local coordinates.
    public int[] nearestOpen(MazeLayout maze, double x, double z) {
        // The search starts from the block that contains the position, clamped into the room.
        int bx = clamp((int) Math.floor(x), sizeX - 1);
        int bz = clamp((int) Math.floor(z), sizeZ - 1);
        int[] best = null;
        double bestDistance = Double.MAX_VALUE;
        for (int r = 0; r <= Math.max(sizeX, sizeZ); r++) {
            for (int lx = bx - r; lx <= bx + r; lx++) {
                for (int lz = bz - r; lz <= bz + r; lz++) {
                    // Only the square ring at Chebyshev distance r is new; the inner rings were
                    // scanned in earlier passes.
                    boolean onRing = Math.max(Math.abs(lx - bx), Math.abs(lz - bz)) == r;
                    if (!onRing || lx < 0 || lz < 0 || lx >= sizeX || lz >= sizeZ || isWall(maze, lx, lz)) {
                        continue;
                    }
                    double dx = lx + 0.5 - x;
                    double dz = lz + 0.5 - z;
                    double distance = dx * dx + dz * dz;
                    if (distance < bestDistance) {
                        bestDistance = distance;
                        best = new int[]{lx, lz};
                    }
                }
            }
            // Any column on a later ring is at least r + 0.5 blocks away along one axis. A best at
            // or within that distance cannot be beaten; otherwise the search continues one ring
            // further.
            if (best != null && bestDistance <= (r + 0.5) * (r + 0.5)) {
                return best;
            }
        }
        // Null when the room has no open column at all.
        return best;
    }

    private static int clamp(int value, int max) {
        return Math.max(0, Math.min(max, value));
    }

    public int minX() {
        return minX;
    }

    public int minZ() {
        return minZ;
    }

    public int floorY() {
        return floorY;
    }

    public int topY() {
        return floorY + wallHeight;
    }

    public int roofY() {
        return floorY + wallHeight + 1;
    }

    public int sizeX() {
        return sizeX;
    }

    public int sizeZ() {
        return sizeZ;
    }

    public int cellsX() {
        return cellsX;
    }

    public int cellsZ() {
        return cellsZ;
    }

    public int floorWidth() {
        return floorWidth;
    }

    public int wallHeight() {
        return wallHeight;
    }

    public boolean closed() {
        return closed;
    }

    /// Whether a block coordinate is inside the room's bounding volume (walls and airspace).
    public boolean contains(int x, int y, int z) {
        // The bounds include the roof layer.
        return x >= minX && x < minX + sizeX
                && z >= minZ && z < minZ + sizeZ
                && y >= floorY && y <= roofY();
    }
}
