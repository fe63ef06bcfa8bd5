/*
 * Game.join checks ALREADY_PLAYING first, then DISABLED, RUNNING, FULL.
 */
package me.quavotec.blockedrooms.game;

/** The outcome of {@link Game#join(org.bukkit.entity.Player)}. */
public enum JoinResult {
    JOINED, DISABLED, RUNNING, FULL, ALREADY_PLAYING
}
