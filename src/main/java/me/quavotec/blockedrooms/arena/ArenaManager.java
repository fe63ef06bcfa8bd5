/*
 * Keeps the loaded arenas by name and records which arena each player is in. Each arena is stored
 * as its own YAML file in the plugin's arenas folder. load reads them all at startup, create and
 * save write a file, and delete removes both the map entry and the file. Player membership is kept
 * only in memory, keyed by UUID.
 */
package me.quavotec.blockedrooms.arena;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.logging.Level;

import me.quavotec.blockedrooms.BlockedRooms;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public final class ArenaManager {

    private final BlockedRooms plugin;
    private final File folder;
    /**
     * Keys ignore case, so get("Maze") and get("maze") find the same arena, and all() iterates in
     * name order ignoring case.
     */
    private final Map<String, Arena> arenas = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Map<UUID, Arena> players = new HashMap<>();

    public ArenaManager(BlockedRooms plugin) {
        this.plugin = plugin;
        this.folder = new File(plugin.getDataFolder(), "arenas");
    }

    public void load() {
        // listFiles returns null when the folder doesn't exist yet or can't be read, which leaves
        // no arenas loaded.
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".yml"));
        if (files == null) {
            return;
        }
        for (File file : files) {
            // Strips the four-character .yml suffix, so maze.yml becomes maze.
            String name = file.getName().substring(0, file.getName().length() - 4);
            Arena arena = new Arena(plugin, name);
            arena.load(YamlConfiguration.loadConfiguration(file));
            // An enabled but incomplete arena is still registered, with a warning listing what
            // missing() reports.
            if (arena.enabled() && !arena.missing().isEmpty()) {
                plugin.getLogger().warning("Arena " + name + " can't open: missing " + arena.missing());
            }
            arenas.put(name, arena);
        }
        plugin.getLogger().info("Loaded " + arenas.size() + " arena(s).");
    }

    public void save(Arena arena) {
        // Creates the folder on the first save. A failed write is logged, not thrown, so the
        // arena's changes stay in memory only.
        folder.mkdirs();
        try {
            arena.toYaml().save(new File(folder, arena.name() + ".yml"));
        } catch (IOException e) {
            plugin.getLogger().log(Level.SEVERE, "Couldn't save arena " + arena.name(), e);
        }
    }

    public Arena create(String name) {
        Arena arena = new Arena(plugin, name);
        // An existing arena with the same name, ignoring case, is replaced in the map.
        arenas.put(name, arena);
        save(arena);
        return arena;
    }

    public void delete(Arena arena) {
        arenas.remove(arena.name());
        File file = new File(folder, arena.name() + ".yml");
        if (file.exists() && !file.delete()) {
            plugin.getLogger().warning("Couldn't delete " + file);
        }
    }

    public Arena get(String name) {
        return name == null ? null : arenas.get(name);
    }

    public Collection<Arena> all() {
        // A live view backed by the map, not a copy.
        return arenas.values();
    }

    /** The arena this player is tracked in, or {@code null}. */
    public Arena arenaOf(Player player) {
        return players.get(player.getUniqueId());
    }

    public void track(Player player, Arena arena) {
        // A player is in at most one arena; tracking the player again replaces the earlier entry.
        players.put(player.getUniqueId(), arena);
    }

    public void untrack(Player player) {
        players.remove(player.getUniqueId());
    }
}
