/* Stand-in for Paper's API: the root of a configuration tree, with optional defaults. */
package org.bukkit.configuration;

/** A root section whose one-argument getters fall back to a defaults configuration. */
public interface Configuration extends ConfigurationSection {

    /** @return the defaults, or null when none were set. */
    Configuration getDefaults();

    void setDefaults(Configuration defaults);
}
