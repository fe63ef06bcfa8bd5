/* Stand-in for Paper's API: the entity animations the plug-in plays. */
package org.bukkit;

public enum EntityEffect {
    PROTECTED_FROM_DEATH
}
