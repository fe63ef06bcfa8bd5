/* Stand-in for Paper's API: a namespaced id such as "brooms:puff" or "minecraft:stone". */
package org.bukkit;

import java.util.Objects;

public final class NamespacedKey {

    /** The namespace of every vanilla key. */
    public static final String MINECRAFT = "minecraft";

    private final String namespace;
    private final String key;

    public NamespacedKey(String namespace, String key) {
        this.namespace = namespace;
        this.key = key;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getKey() {
        return key;
    }

    /** A key in the minecraft namespace. */
    public static NamespacedKey minecraft(String key) {
        return new NamespacedKey(MINECRAFT, key);
    }

    /** Parses "ns:key"; a bare "key" means the minecraft namespace. */
    public static NamespacedKey fromString(String string) {
        int colon = string.indexOf(':');
        if (colon < 0) {
            return minecraft(string);
        }
        return new NamespacedKey(string.substring(0, colon), string.substring(colon + 1));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NamespacedKey other && namespace.equals(other.namespace) && key.equals(other.key);
    }

    @Override
    public int hashCode() {
        return Objects.hash(namespace, key);
    }

    @Override
    public String toString() {
        return namespace + ":" + key;
    }
}
