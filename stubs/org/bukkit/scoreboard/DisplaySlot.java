/* Stand-in for Paper's API: where on screen an objective shows. */
package org.bukkit.scoreboard;

public enum DisplaySlot {
    SIDEBAR,
    PLAYER_LIST,
    BELOW_NAME
}
