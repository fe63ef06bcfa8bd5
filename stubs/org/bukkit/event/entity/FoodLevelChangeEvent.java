/* Stand-in for Paper's API: a player's food level is about to change. */
package org.bukkit.event.entity;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;

public class FoodLevelChangeEvent extends EntityEvent implements Cancellable {

    private int foodLevel;

    private boolean cancelled;

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }

    public FoodLevelChangeEvent(HumanEntity entity, int foodLevel) {
        super(entity);
        this.foodLevel = foodLevel;
    }

    @Override
    public HumanEntity getEntity() {
        return (HumanEntity) entity;
    }

    /** The food level the change leads to. */
    public int getFoodLevel() {
        return foodLevel;
    }

    public void setFoodLevel(int foodLevel) {
        this.foodLevel = foodLevel;
    }
}
