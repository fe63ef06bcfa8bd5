/* Stand-in for Paper's API: a living entity that walks where its pathfinder sends it. */
package org.bukkit.entity;

import com.destroystokyo.paper.entity.Pathfinder;

public abstract class Mob extends LivingEntity {

    private final Pathfinder pathfinder = new Pathfinder(this);

    public Pathfinder getPathfinder() {
        return pathfinder;
    }

    @Override
    public void tick() {
        super.tick();
        pathfinder.tick();
    }
}
