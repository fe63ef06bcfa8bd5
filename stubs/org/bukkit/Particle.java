/* Stand-in for Paper's API: the particles the plug-in spawns. */
package org.bukkit;

public enum Particle {
    HEART, PORTAL, POOF
}
