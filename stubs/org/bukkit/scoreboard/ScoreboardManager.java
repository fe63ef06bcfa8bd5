/* Stand-in for Paper's API: hands out the server's main scoreboard and fresh ones. */
package org.bukkit.scoreboard;

public class ScoreboardManager {

    private final Scoreboard main = new Scoreboard();

    /** The server-wide scoreboard, the same one on every call. */
    public Scoreboard getMainScoreboard() {
        return main;
    }

    /** A new, empty scoreboard on every call. */
    public Scoreboard getNewScoreboard() {
        return new Scoreboard();
    }
}
