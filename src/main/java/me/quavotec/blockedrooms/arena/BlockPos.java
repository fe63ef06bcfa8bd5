/*
 * Immutable block coordinate, stored in YAML as one comma-separated string.
 */
package me.quavotec.blockedrooms.arena;

import org.bukkit.configuration.ConfigurationSection;

public record BlockPos(int x, int y, int z) {

    public void save(ConfigurationSection section, String key) {
        // Written as x,y,z with no spaces, for example 10,64,-5.
        section.set(key, x + "," + y + "," + z);
    }

    public static BlockPos load(ConfigurationSection section, String key) {
        String raw = section.getString(key);
        if (raw == null) {
            return null;
        }
        String[] parts = raw.split(",");
        try {
            return new BlockPos(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()),
                    Integer.parseInt(parts[2].trim()));
        } catch (RuntimeException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        // Space-separated form used for display.
        return x + " " + y + " " + z;
    }
}
