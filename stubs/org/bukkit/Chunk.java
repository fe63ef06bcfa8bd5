/* Stand-in for Paper's API: one 16 x 16 column of a world. */
package org.bukkit;

public record Chunk(World getWorld, int getX, int getZ) {
}
