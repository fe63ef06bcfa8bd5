/* Stand-in for Paper's API: a set of objectives shown to the players who view it. */
package org.bukkit.scoreboard;

import java.util.LinkedHashMap;
import java.util.Map;

import net.kyori.adventure.text.Component;

public class Scoreboard {

    private final Map<String, Objective> objectives = new LinkedHashMap<>();

    /** Adds an objective; every criteria behaves as DUMMY here, since only plug-ins set scores. */
    public Objective registerNewObjective(String name, Criteria criteria, Component displayName) {
        if (objectives.containsKey(name)) {
            throw new IllegalArgumentException("An objective named " + name + " already exists");
        }
        Objective objective = new Objective(this, name, displayName);
        objectives.put(name, objective);
        return objective;
    }

    /** The objective with the name, or null. */
    public Objective getObjective(String name) {
        return objectives.get(name);
    }

    /** The objective shown in the slot, or null. */
    public Objective getObjective(DisplaySlot slot) {
        for (Objective objective : objectives.values()) {
            if (objective.getDisplaySlot() == slot) {
                return objective;
            }
        }
        return null;
    }

    /** Unsets the entry's score in every objective. */
    public void resetScores(String entry) {
        for (Objective objective : objectives.values()) {
            objective.resetScore(entry);
        }
    }

    /** Takes the slot away from whichever other objective holds it; one objective per slot. */
    void freeSlot(DisplaySlot slot, Objective except) {
        for (Objective objective : objectives.values()) {
            if (objective != except && objective.getDisplaySlot() == slot) {
                objective.setDisplaySlot(null);
            }
        }
    }
}
