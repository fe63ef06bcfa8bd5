/* Stand-in for Paper's API: what an objective counts. */
package org.bukkit.scoreboard;

public final class Criteria {

    /** Scores change only when a plug-in sets them. */
    public static final Criteria DUMMY = new Criteria("dummy");

    private final String name;

    private Criteria(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
