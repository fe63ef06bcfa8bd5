/* Stand-in for Paper's API: a tree of values addressed by dot-separated paths. */
package org.bukkit.configuration;

import java.util.List;
import java.util.Set;

/**
 * A node of a configuration tree. The one-argument getters fall back to the root's defaults at the
 * same full path; the getters with an explicit default return that default when the value is absent.
 */
public interface ConfigurationSection {

    /** @return the keys of this section in insertion order; deep adds dotted paths of every nested key. */
    Set<String> getKeys(boolean deep);

    /** @return whether the path has a value here or in the root's defaults. */
    boolean contains(String path);

    /** @return whether the path has a value; with ignoreDefault only this config's own values count. */
    boolean contains(String path, boolean ignoreDefault);

    /** @return the full path of this section from the root, empty for the root. */
    String getCurrentPath();

    /** @return the last key of this section's path, empty for the root. */
    String getName();

    Object get(String path);

    Object get(String path, Object def);

    /** Stores a value, creating parent sections as needed; a Map becomes a section and null removes the key. */
    void set(String path, Object value);

    /** Creates an empty section at the path, replacing any value there. */
    ConfigurationSection createSection(String path);

    String getString(String path);

    String getString(String path, String def);

    int getInt(String path);

    int getInt(String path, int def);

    long getLong(String path, long def);

    double getDouble(String path);

    double getDouble(String path, double def);

    boolean getBoolean(String path, boolean def);

    List<?> getList(String path);

    boolean isList(String path);

    /** @return the list's scalar elements as strings, or an empty list when there is no list. */
    List<String> getStringList(String path);

    /**
     * @return the section at the path; when only the defaults hold a section there, an empty own
     *         section is created and returned; otherwise null
     */
    ConfigurationSection getConfigurationSection(String path);

    boolean isConfigurationSection(String path);

    /** @return the comment lines above the key, without the leading "# ", or an empty list. */
    List<String> getComments(String path);

    /** Replaces the comment lines above an existing key; null or empty removes them. */
    void setComments(String path, List<String> comments);
}
