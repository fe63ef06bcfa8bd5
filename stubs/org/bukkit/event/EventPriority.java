/* Stand-in for Paper's API: the order listeners run in, LOWEST first and MONITOR last. */
package org.bukkit.event;

public enum EventPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
