/*
 * Migrates an older config.yml in memory to the current config-version and leaves saving to the
 * caller. A config without the version key counts as version 1. Each step is guarded by version <
 * N and the steps run in ascending order. The version key is written last, with its comment taken
 * from the defaults.
 */
package me.quavotec.blockedrooms;

import java.util.List;

import org.bukkit.configuration.Configuration;
import org.bukkit.configuration.ConfigurationSection;

/**
 * In-place edits applied to an outdated config. Each step runs only when the version is below it.
 */
final class ConfigUpdates {

    /**
     * Raising this value needs a matching if (version < N) block in apply.
     */
    static final int CURRENT = 2;
    private static final String VERSION = "config-version";

    private ConfigUpdates() {
    }

    /** @return {@code true} when the config was rewritten and must be saved. */
    static boolean apply(Configuration config, Configuration defaults) {
        // contains with ignoreDefault true looks only at the user's file, so a version present
        // only in the defaults can't make an old file look current.
        int version = config.contains(VERSION, true) ? config.getInt(VERSION) : 1;
        if (version >= CURRENT) {
            return false;
        }
        if (version < 2) {
            // Only a big-chance still at exactly 0.03 is changed to 0.02; any other value the user
            // chose is kept.
            if (config.contains("millet-puffs.big-chance", true)
                    && config.getDouble("millet-puffs.big-chance") == 0.03D) {
                config.set("millet-puffs.big-chance", 0.02D);
            }
            // The swiftness barrel item is removed.
            config.set("barrels.items.swiftness", null);
            addFromDefaults(config, defaults, "barrels.items.crystal");
            addFromDefaults(config, defaults, "barrels.items.backshroom");
            // Comments for these paths are refreshed from the defaults, but only where the user's
            // config still has the path.
            for (String path : List.of("monsters", "barrels", "barrels.items.totem", "barrels.items.wooden-sword")) {
                copyComments(config, defaults, path);
            }
        }
        config.set(VERSION, CURRENT);
        copyComments(config, defaults, VERSION);
        return true;
    }

    /** Writes a defaulted section only where the user's config does not have it yet. */
    private static void addFromDefaults(Configuration config, Configuration defaults, String path) {
        ConfigurationSection section = defaults.getConfigurationSection(path);
        // An existing user section is left untouched, even when it lacks keys that the defaults
        // have.
        if (section == null || config.contains(path, true)) {
            return;
        }
        for (String key : section.getKeys(true)) {
            // Only leaf values are copied, because setting each full leaf path creates any parent
            // sections it needs.
            if (!section.isConfigurationSection(key)) {
                config.set(path + '.' + key, section.get(key));
            }
        }
        copyComments(config, defaults, path);
    }

    private static void copyComments(Configuration config, Configuration defaults, String path) {
        List<String> comments = defaults.getComments(path);
        if (!comments.isEmpty() && config.contains(path, true)) {
            config.setComments(path, comments);
        }
    }
}
