/* Stand-in for Paper's API: one named list of scores on a scoreboard. */
package org.bukkit.scoreboard;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import io.papermc.paper.scoreboard.numbers.NumberFormat;
import net.kyori.adventure.text.Component;

public class Objective {

    private final Scoreboard scoreboard;
    private final String name;
    private Component displayName;
    private DisplaySlot displaySlot;
    private NumberFormat numberFormat;
    private final Map<String, Score> scores = new LinkedHashMap<>();

    Objective(Scoreboard scoreboard, String name, Component displayName) {
        this.scoreboard = scoreboard;
        this.name = name;
        this.displayName = displayName;
    }

    public String getName() {
        return name;
    }

    /** Shows this objective in the slot, taking it from any other objective; null hides it. */
    public void setDisplaySlot(DisplaySlot slot) {
        displaySlot = slot;
        if (slot != null) {
            scoreboard.freeSlot(slot, this);
        }
    }

    public DisplaySlot getDisplaySlot() {
        return displaySlot;
    }

    public void displayName(Component displayName) {
        this.displayName = displayName;
    }

    public Component displayName() {
        return displayName;
    }

    /** How scores are shown; null means the plain default number. */
    public void numberFormat(NumberFormat format) {
        this.numberFormat = format;
    }

    public NumberFormat numberFormat() {
        return numberFormat;
    }

    /** The entry's score, created unset on first use and kept after. */
    public Score getScore(String entry) {
        return scores.computeIfAbsent(entry, e -> new Score(e));
    }

    /** The set scores, highest first; equal scores sorted by entry name. */
    public List<Score> getScores() {
        List<Score> set = new ArrayList<>();
        for (Score score : scores.values()) {
            if (score.isScoreSet()) {
                set.add(score);
            }
        }
        set.sort(Comparator.comparingInt(Score::getScore).reversed().thenComparing(Score::getEntry));
        return set;
    }

    void resetScore(String entry) {
        Score score = scores.get(entry);
        if (score != null) {
            score.reset();
        }
    }
}
