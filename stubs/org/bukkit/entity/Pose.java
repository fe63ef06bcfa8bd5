/* Stand-in for Paper's API: the poses an entity can take. */
package org.bukkit.entity;

public enum Pose {
    STANDING, SLEEPING, SNEAKING
}
