/* Stand-in for Paper's API: one entry's score in an objective. */
package org.bukkit.scoreboard;

import net.kyori.adventure.text.Component;

public class Score {

    private final String entry;
    private boolean set;
    private int score;
    private Component customName;

    Score(String entry) {
        this.entry = entry;
    }

    public String getEntry() {
        return entry;
    }

    public void setScore(int score) {
        this.score = score;
        this.set = true;
    }

    /** The score, 0 while unset. */
    public int getScore() {
        return score;
    }

    public boolean isScoreSet() {
        return set;
    }

    /** The text shown instead of the entry; null shows the entry. */
    public void customName(Component name) {
        this.customName = name;
    }

    public Component customName() {
        return customName;
    }

    /** Back to unset, as after Scoreboard.resetScores. */
    void reset() {
        set = false;
        score = 0;
        customName = null;
    }
}
