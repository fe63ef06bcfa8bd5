/* Stand-in for Paper's API: a configuration section kept in memory. */
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds its values in insertion order and the comment lines of its keys. Knows its root and full
 * path, so reads of absent values can fall back to the root's defaults.
 */
public class MemorySection implements ConfigurationSection {

    private final Map<String, Object> values = new LinkedHashMap<>();
    private final Map<String, List<String>> comments = new HashMap<>();
    private final Configuration root;
    private final String path;
    private final String name;

    /** Creates a root section; only a Configuration calls this. */
    protected MemorySection() {
        // A subclass that is not a Configuration fails here with a ClassCastException, unlike
        // Paper, which throws IllegalStateException.
        this.root = (Configuration) this;
        this.path = "";
        this.name = "";
    }

    /** Creates the child section called name under parent. */
    protected MemorySection(MemorySection parent, String name) {
        this.root = parent.root;
        this.path = parent.path.isEmpty() ? name : parent.path + '.' + name;
        this.name = name;
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            keys.add(entry.getKey());
            if (deep && entry.getValue() instanceof ConfigurationSection section) {
                for (String key : section.getKeys(true)) {
                    keys.add(entry.getKey() + '.' + key);
                }
            }
        }
        return keys;
    }

    @Override
    public boolean contains(String path) {
        return contains(path, false);
    }

    @Override
    public boolean contains(String path, boolean ignoreDefault) {
        return (ignoreDefault ? get(path, null) : get(path)) != null;
    }

    @Override
    public String getCurrentPath() {
        return path;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Object get(String path) {
        return get(path, getDefault(path));
    }

    @Override
    public Object get(String path, Object def) {
        if (path.isEmpty()) {
            return this;
        }
        MemorySection holder = holder(path, false);
        Object value = holder == null ? null : holder.values.get(lastKey(path));
        return value == null ? def : value;
    }

    @Override
    public void set(String path, Object value) {
        MemorySection holder = holder(path, value != null);
        if (holder == null) {
            return;
        }
        String key = lastKey(path);
        if (value == null) {
            holder.values.remove(key);
            holder.comments.remove(key);
        } else if (value instanceof Map<?, ?> map) {
            ConfigurationSection section = holder.createSection(key);
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                section.set(String.valueOf(entry.getKey()), entry.getValue());
            }
        } else {
            holder.values.put(key, value);
        }
    }

    @Override
    public ConfigurationSection createSection(String path) {
        MemorySection holder = holder(path, true);
        String key = lastKey(path);
        MemorySection section = new MemorySection(holder, key);
        holder.values.put(key, section);
        return section;
    }

    @Override
    public String getString(String path) {
        Object def = getDefault(path);
        return getString(path, def == null || def instanceof ConfigurationSection ? null : def.toString());
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path, null);
        return value == null || value instanceof ConfigurationSection ? def : value.toString();
    }

    @Override
    public int getInt(String path) {
        return getInt(path, getDefault(path) instanceof Number def ? def.intValue() : 0);
    }

    @Override
    public int getInt(String path, int def) {
        return get(path, null) instanceof Number value ? value.intValue() : def;
    }

    @Override
    public long getLong(String path, long def) {
        return get(path, null) instanceof Number value ? value.longValue() : def;
    }

    @Override
    public double getDouble(String path) {
        return getDouble(path, getDefault(path) instanceof Number def ? def.doubleValue() : 0.0D);
    }

    @Override
    public double getDouble(String path, double def) {
        return get(path, null) instanceof Number value ? value.doubleValue() : def;
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path, null) instanceof Boolean value ? value : def;
    }

    @Override
    public List<?> getList(String path) {
        return get(path) instanceof List<?> list ? list : null;
    }

    @Override
    public boolean isList(String path) {
        return get(path) instanceof List;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> strings = new ArrayList<>();
        List<?> list = getList(path);
        if (list != null) {
            for (Object element : list) {
                // Only scalars are kept; nested lists and maps are skipped.
                if (element instanceof String || element instanceof Number || element instanceof Boolean
                        || element instanceof Character) {
                    strings.add(element.toString());
                }
            }
        }
        return strings;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object value = get(path, null);
        if (value instanceof ConfigurationSection section) {
            return section;
        }
        if (value == null && getDefault(path) instanceof ConfigurationSection) {
            return createSection(path);
        }
        return null;
    }

    @Override
    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    @Override
    public List<String> getComments(String path) {
        MemorySection holder = holder(path, false);
        List<String> lines = holder == null ? null : holder.comments.get(lastKey(path));
        return lines == null ? Collections.emptyList() : Collections.unmodifiableList(lines);
    }

    @Override
    public void setComments(String path, List<String> lines) {
        MemorySection holder = holder(path, false);
        String key = lastKey(path);
        if (holder == null || !holder.values.containsKey(key)) {
            return;
        }
        if (lines == null || lines.isEmpty()) {
            holder.comments.remove(key);
        } else {
            holder.comments.put(key, new ArrayList<>(lines));
        }
    }

    /** @return the value at the same full path in the root's defaults, or null. */
    private Object getDefault(String path) {
        Configuration defaults = root.getDefaults();
        if (defaults == null) {
            return null;
        }
        return defaults.get(this.path.isEmpty() ? path : this.path + '.' + path);
    }

    /**
     * @return the own section holding the last key of path, or null when a parent is missing;
     *         with create, missing parents (or parents holding a non-section value) become sections
     */
    private MemorySection holder(String path, boolean create) {
        MemorySection section = this;
        int start = 0;
        int dot;
        // Keys are always split at '.', unlike Paper, whose root options can set another path
        // separator.
        while ((dot = path.indexOf('.', start)) != -1) {
            String key = path.substring(start, dot);
            Object child = section.values.get(key);
            if (!(child instanceof MemorySection)) {
                if (!create) {
                    return null;
                }
                child = new MemorySection(section, key);
                section.values.put(key, child);
            }
            section = (MemorySection) child;
            start = dot + 1;
        }
        return section;
    }

    private static String lastKey(String path) {
        return path.substring(path.lastIndexOf('.') + 1);
    }
}
