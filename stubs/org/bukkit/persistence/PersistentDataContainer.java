/* Stand-in for Paper's API: tagged values stored on an entity or item. */
package org.bukkit.persistence;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.NamespacedKey;

public class PersistentDataContainer {

    /** A stored value together with the type it was stored under. */
    private record Entry(PersistentDataType<?, ?> type, Object value) {
    }

    private final Map<NamespacedKey, Entry> values = new LinkedHashMap<>();

    public <C> void set(NamespacedKey key, PersistentDataType<?, C> type, C value) {
        values.put(key, new Entry(type, value));
    }

    /** The value under the key, or null when there is none or it was stored under another type. */
    @SuppressWarnings("unchecked")
    public <C> C get(NamespacedKey key, PersistentDataType<?, C> type) {
        Entry entry = values.get(key);
        return entry == null || entry.type != type ? null : (C) entry.value;
    }

    public boolean has(NamespacedKey key) {
        return values.containsKey(key);
    }

    public void remove(NamespacedKey key) {
        values.remove(key);
    }

    /** The keys in the order they were first set. */
    public Set<NamespacedKey> getKeys() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(values.keySet()));
    }

    /** A new container with the same entries (the values themselves are immutable). */
    public PersistentDataContainer copy() {
        PersistentDataContainer copy = new PersistentDataContainer();
        copy.values.putAll(values);
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PersistentDataContainer other && values.equals(other.values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }
}
