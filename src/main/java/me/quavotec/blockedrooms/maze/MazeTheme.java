/*
 * Builds a MazeTheme from the maze config section: each of the four keys under blocks resolves to
 * a Material, or to a fixed default block, and the open-maze-lights flag defaults to true.
 */
package me.quavotec.blockedrooms.maze;

import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;

/** The blocks a generated maze is built from, read from {@code maze.blocks} in config.yml. */
public record MazeTheme(Material floor, Material wall, Material roof, Material roofLight, boolean openLights) {

    public static MazeTheme from(ConfigurationSection maze, Logger log) {
        ConfigurationSection blocks = maze.getConfigurationSection("blocks");
        return new MazeTheme(
                block(blocks, "floor", Material.YELLOW_TERRACOTTA, log),
                block(blocks, "wall", Material.SMOOTH_SANDSTONE, log),
                block(blocks, "roof", Material.SMOOTH_QUARTZ, log),
                block(blocks, "roof-light", Material.SEA_LANTERN, log),
                maze.getBoolean("open-maze-lights", true));
    }

    private static Material block(ConfigurationSection blocks, String key, Material fallback, Logger log) {
        // A missing blocks section or key gives the fallback without a warning; only a name that
        // matches no material, or matches a non-block item, is logged.
        String name = blocks == null ? null : blocks.getString(key);
        if (name == null) return fallback;
        Material m = Material.matchMaterial(name);
        if (m != null && m.isBlock()) return m;
        log.warning("config.yml maze.blocks." + key + ": '" + name + "' isn't a block, using " + fallback);
        return fallback;
    }
}
