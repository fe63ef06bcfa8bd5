/*
 * Stand-in for Paper's API: the vanilla AI goals of mobs. Stand-in mobs have no vanilla AI, so
 * this only records which mobs had their goals removed.
 */
package com.destroystokyo.paper.entity.ai;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import org.bukkit.entity.Mob;

public class MobGoals {

    private final Set<Mob> withoutGoals = Collections.newSetFromMap(new WeakHashMap<>());

    public <T extends Mob> void removeAllGoals(T mob) {
        withoutGoals.add(mob);
    }

    public boolean hasNoGoals(Mob mob) {
        return withoutGoals.contains(mob);
    }
}
