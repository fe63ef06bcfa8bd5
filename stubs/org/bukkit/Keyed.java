/* Stand-in for Paper's API: anything identified by a NamespacedKey. */
package org.bukkit;

public interface Keyed {

    NamespacedKey getKey();
}
