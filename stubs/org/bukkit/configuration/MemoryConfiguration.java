/* Stand-in for Paper's API: an in-memory root configuration. */
package org.bukkit.configuration;

/** The root of an in-memory tree; holds the defaults its sections fall back to. */
public class MemoryConfiguration extends MemorySection implements Configuration {

    private Configuration defaults;

    public MemoryConfiguration() {
    }

    @Override
    public Configuration getDefaults() {
        return defaults;
    }

    @Override
    public void setDefaults(Configuration defaults) {
        this.defaults = defaults;
    }
}
