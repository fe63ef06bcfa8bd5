/* Stand-in for Paper's API: whether a ray trace stops at fluids. The stand-in world has no fluids. */
package org.bukkit;

public enum FluidCollisionMode {
    NEVER, SOURCE_ONLY, ALWAYS
}
