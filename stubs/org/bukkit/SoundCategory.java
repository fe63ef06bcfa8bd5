/* Stand-in for Paper's API: the volume slider a sound plays under. */
package org.bukkit;

public enum SoundCategory {
    MASTER, PLAYERS, HOSTILE, BLOCKS, AMBIENT
}
