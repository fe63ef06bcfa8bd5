/*
 * Holds one arena's persisted setup and works out where its two mazes sit. The corner positions,
 * floor width, wall height, top, clone direction and gap, player limits and lobby pose are loaded
 * from and saved to a YAML section. Each Arena owns one Game, created in the constructor. geometry
 * and cloneGeometry are recomputed from the current fields on every call, so setters take effect
 * at once, and missing() checks those layouts against the world's height. The built Y range uses
 * Integer.MIN_VALUE to mark that no range is set.
 */
package me.quavotec.blockedrooms.arena;

import java.util.ArrayList;
import java.util.List;

import me.quavotec.blockedrooms.BlockedRooms;
import me.quavotec.blockedrooms.game.Game;
import me.quavotec.blockedrooms.maze.MazeGeometry;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * An arena: the maze area given by two corners, its floor width, wall height and top, the clone maze's placement,
 * the player limits and the lobby players wait in.
 */
public final class Arena {

    public static final int DEFAULT_FLOOR_WIDTH = 3;
    public static final int DEFAULT_WALL_HEIGHT = 4;
    public static final int DEFAULT_CLONE_GAP = 4;

    private final String name;
    private final Game game;

    private boolean enabled;
    private String worldName;
    private BlockPos pos1;
    private BlockPos pos2;
    private int floorWidth = DEFAULT_FLOOR_WIDTH;
    private int wallHeight = DEFAULT_WALL_HEIGHT;
    private boolean closed = true;
    private boolean cloneUp = true;
    private int cloneGap = DEFAULT_CLONE_GAP;
    private int minPlayers = 2;
    private int maxPlayers = 8;
    private String lobbyWorld;
    private double lobbyX;
    private double lobbyY;
    private double lobbyZ;
    private float lobbyYaw;
    private float lobbyPitch;
    /**
     * Integer.MIN_VALUE in builtMinY marks that no built range is recorded; hasBuiltRange tests
     * only this field.
     */
    private int builtMinY = Integer.MIN_VALUE;
    private int builtMaxY = Integer.MIN_VALUE;

    public Arena(BlockedRooms plugin, String name) {
        this.name = name;
        // The game is created with this arena before load() has set anything, so at that point
        // only the field defaults above are in place.
        this.game = new Game(plugin, this);
    }

    // --- Persistence ---

    public void load(ConfigurationSection yaml) {
        // Missing keys fall back to the same defaults the fields start with, and enabled defaults
        // to false.
        enabled = yaml.getBoolean("enabled", false);
        worldName = yaml.getString("world");
        // A corner that is missing or malformed in the file loads as null, which leaves the area
        // unset.
        pos1 = BlockPos.load(yaml, "pos1");
        pos2 = BlockPos.load(yaml, "pos2");
        floorWidth = yaml.getInt("floor-width", DEFAULT_FLOOR_WIDTH);
        wallHeight = yaml.getInt("wall-height", DEFAULT_WALL_HEIGHT);
        // Any top value other than open, in any letter case, means closed; in the same way, only
        // down puts the clone below.
        closed = !"open".equalsIgnoreCase(yaml.getString("top", "closed"));
        cloneUp = !"down".equalsIgnoreCase(yaml.getString("clone-maze.direction", "up"));
        cloneGap = yaml.getInt("clone-maze.gap", DEFAULT_CLONE_GAP);
        minPlayers = yaml.getInt("min-players", 2);
        maxPlayers = yaml.getInt("max-players", 8);

        ConfigurationSection lobby = yaml.getConfigurationSection("lobby");
        // Without a lobby section the lobby fields keep their earlier values. On a fresh arena
        // lobbyWorld stays null, and missing() reports it.
        if (lobby != null) {
            lobbyWorld = lobby.getString("world");
            lobbyX = lobby.getDouble("x");
            lobbyY = lobby.getDouble("y");
            lobbyZ = lobby.getDouble("z");
            lobbyYaw = (float) lobby.getDouble("yaw");
            lobbyPitch = (float) lobby.getDouble("pitch");
        }

        // Only built-min-y is checked, so a file that has it but lacks built-max-y loads builtMaxY
        // as 0.
        if (yaml.contains("built-min-y")) {
            builtMinY = yaml.getInt("built-min-y");
            builtMaxY = yaml.getInt("built-max-y");
        }
    }

    public YamlConfiguration toYaml() {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("enabled", enabled);
        yaml.set("world", worldName);
        // Unset corners and an unset lobby are left out rather than written as null, so load reads
        // them back as null.
        if (pos1 != null) {
            pos1.save(yaml, "pos1");
        }
        if (pos2 != null) {
            pos2.save(yaml, "pos2");
        }
        yaml.set("floor-width", floorWidth);
        yaml.set("wall-height", wallHeight);
        yaml.set("top", closed ? "closed" : "open");
        yaml.set("clone-maze.direction", cloneUp ? "up" : "down");
        yaml.set("clone-maze.gap", cloneGap);
        yaml.set("min-players", minPlayers);
        yaml.set("max-players", maxPlayers);

        if (lobbyWorld != null) {
            ConfigurationSection lobby = yaml.createSection("lobby");
            lobby.set("world", lobbyWorld);
            lobby.set("x", lobbyX);
            lobby.set("y", lobbyY);
            lobby.set("z", lobbyZ);
            // Yaw and pitch are widened to double for storage and narrowed back to float on load.
            lobby.set("yaw", (double) lobbyYaw);
            lobby.set("pitch", (double) lobbyPitch);
        }

        // The built range is written only when one is recorded, which keeps the unset marker out
        // of the file.
        if (hasBuiltRange()) {
            yaml.set("built-min-y", builtMinY);
            yaml.set("built-max-y", builtMaxY);
        }

        return yaml;
    }

    /** Why the arena can't run a game yet, in plain words. */
    public List<String> missing() {
        List<String> missing = new ArrayList<>();
        // With no corners there is no geometry, so the height and size checks are skipped.
        if (pos1 == null || pos2 == null) {
            missing.add("the maze area (/brooms " + name + " setpos)");
        } else {
            World world = world();
            MazeGeometry geometry = geometry();
            // The cell-count check below still runs when the world isn't loaded, because the
            // geometry comes from the corners alone.
            if (world == null) {
                missing.add("the world '" + worldName + "' (not loaded)");
            } else {
                // Both mazes must fit, so the lowest floor and highest roof of the pair are
                // compared with the world's limits. getMaxHeight is exclusive: a roof at y 320
                // fails in a world whose max height is 320.
                int lowest = Math.min(geometry.floorY(), cloneGeometry().floorY());
                int highest = Math.max(geometry.roofY(), cloneGeometry().roofY());
                if (lowest < world.getMinHeight() || highest >= world.getMaxHeight()) {
                    missing.add("room for both mazes (y " + lowest + " to " + highest
                            + ") inside the world's height (" + world.getMinHeight() + " to "
                            + (world.getMaxHeight() - 1) + "): move the area or the clone maze");
                }
            }
            if (geometry.cellsX() < 2 || geometry.cellsZ() < 2) {
                missing.add("a bigger maze area (at least 2 x 2 cells)");
            }
        }
        if (lobbyWorld == null) {
            missing.add("the lobby (/brooms " + name + " setlobby)");
        } else if (lobby() == null) {
            missing.add("the lobby world '" + lobbyWorld + "' (not loaded)");
        }
        if (minPlayers > maxPlayers) {
            missing.add("min players at most max players");
        }
        return missing;
    }

    // --- Derived ---

    /** Where the player maze is laid out, or {@code null} when the area isn't set up. */
    public MazeGeometry geometry() {
        if (pos1 == null || pos2 == null) {
            return null;
        }
        // The lower corner's y becomes the floor; x and z are passed in corner order.
        int floorY = Math.min(pos1.y(), pos2.y());
        return new MazeGeometry(pos1.x(), floorY, pos1.z(), pos2.x(), pos2.z(),
                floorWidth, wallHeight, closed);
    }

    /**
     * The same layout placed {@code cloneGap} blocks above or below the player maze, or {@code null} when the area
     * isn't set up.
     */
    public MazeGeometry cloneGeometry() {
        MazeGeometry player = geometry();
        if (player == null) {
            return null;
        }
        // Downward, the clone floor sits cloneGap plus wallHeight + 2 blocks below the player
        // floor: floor 64, wall height 4 and gap 4 give 54. Upward, it starts one block above the
        // player roof plus the gap: roof 70 and gap 4 give 75.
        int shell = wallHeight + 2;
        int floorY = cloneUp ? player.roofY() + cloneGap + 1 : player.floorY() - cloneGap - shell;
        return new MazeGeometry(pos1.x(), floorY, pos1.z(), pos2.x(), pos2.z(),
                floorWidth, wallHeight, closed);
    }

    /** Whether the block lies in the maze area, between the lower floor and the higher roof of both mazes. */
    public boolean inMazeArea(World world, int x, int y, int z) {
        MazeGeometry player = geometry();
        // Returns false for any other world, including when the arena has no world set.
        if (player == null || !world.getName().equals(worldName)) {
            return false;
        }
        // Never null here, because it comes from the same corners as player.
        MazeGeometry clone = cloneGeometry();
        int floorY = Math.min(player.floorY(), clone.floorY());
        int roofY = Math.max(player.roofY(), clone.roofY());
        // The x-z test reuses player.contains at the player floor height, so only the horizontal
        // footprint decides it. The y range spans both mazes and the gap between them.
        return y >= floorY && y <= roofY && player.contains(x, player.floorY(), z);
    }

    public World world() {
        return worldName == null ? null : Bukkit.getWorld(worldName);
    }

    public Location lobby() {
        // Recomputed on each call; returns null while the lobby world is unset or not loaded.
        World world = lobbyWorld == null ? null : Bukkit.getWorld(lobbyWorld);
        return world == null ? null
                : new Location(world, lobbyX, lobbyY, lobbyZ, lobbyYaw, lobbyPitch);
    }

    public void setLobby(Location location) {
        // The world is stored by name, so the lobby resolves again after that world is reloaded.
        this.lobbyWorld = location.getWorld().getName();
        this.lobbyX = location.getX();
        this.lobbyY = location.getY();
        this.lobbyZ = location.getZ();
        this.lobbyYaw = location.getYaw();
        this.lobbyPitch = location.getPitch();
    }

    public void setArea(String worldName, BlockPos pos1, BlockPos pos2) {
        this.worldName = worldName;
        this.pos1 = pos1;
        this.pos2 = pos2;
    }

    public void setPos(int which, String worldName, BlockPos pos) {
        // The first corner ever set, or a new corner in the same world, keeps the other corner.
        if (this.worldName != null && !this.worldName.equals(worldName)) {
            // A corner in another world clears both old corners.
            pos1 = null;
            pos2 = null;
        }
        this.worldName = worldName;
        // Any value other than 1 sets pos2.
        if (which == 1) {
            pos1 = pos;
        } else {
            pos2 = pos;
        }
    }

    // --- Access ---

    public String name() {
        return name;
    }

    public Game game() {
        return game;
    }

    public boolean enabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String worldName() {
        return worldName;
    }

    public BlockPos pos1() {
        return pos1;
    }

    public BlockPos pos2() {
        return pos2;
    }

    public int floorWidth() {
        return floorWidth;
    }

    /**
     * Setters store values as given, with no range checks.
     */
    public void setFloorWidth(int floorWidth) {
        this.floorWidth = floorWidth;
    }

    public int wallHeight() {
        return wallHeight;
    }

    public void setWallHeight(int wallHeight) {
        this.wallHeight = wallHeight;
    }

    public boolean closed() {
        return closed;
    }

    public void setClosed(boolean closed) {
        this.closed = closed;
    }

    public boolean cloneUp() {
        return cloneUp;
    }

    public int cloneGap() {
        return cloneGap;
    }

    public void setClone(boolean up, int gap) {
        this.cloneUp = up;
        this.cloneGap = gap;
    }

    public int minPlayers() {
        return minPlayers;
    }

    public void setMinPlayers(int minPlayers) {
        this.minPlayers = minPlayers;
    }

    public int maxPlayers() {
        return maxPlayers;
    }

    public void setMaxPlayers(int maxPlayers) {
        this.maxPlayers = maxPlayers;
    }

    /**
     * False until setBuiltRange or load records a range.
     */
    public boolean hasBuiltRange() {
        return builtMinY != Integer.MIN_VALUE;
    }

    public int builtMinY() {
        return builtMinY;
    }

    public int builtMaxY() {
        return builtMaxY;
    }

    public void setBuiltRange(int minY, int maxY) {
        this.builtMinY = minY;
        this.builtMaxY = maxY;
    }
}
