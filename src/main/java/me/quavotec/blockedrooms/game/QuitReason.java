/*
 * Lists why a player left a game; sendsBack is true only for COMMAND, ELIMINATED and WON.
 */
package me.quavotec.blockedrooms.game;

/** Why a player left a running game; whether they are sent back follows from this. */
public enum QuitReason {

    /** Left by command. */
    COMMAND,
    /** Eliminated from the game. */
    ELIMINATED,
    /** Won the game. */
    WON,
    /** Logged out. */
    DISCONNECT,
    /** The game is shutting down. */
    SHUTDOWN;

    /** Whether the player is sent back after leaving for this reason. */
    public boolean sendsBack() {
        // DISCONNECT and SHUTDOWN return false here.
        return this == COMMAND || this == ELIMINATED || this == WON;
    }
}
