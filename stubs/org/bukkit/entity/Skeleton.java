/* Stand-in for Paper's API: a skeleton, walking at 0.25. The stand-in world has no daylight, so it never burns. */
package org.bukkit.entity;

import org.bukkit.attribute.Attribute;

public class Skeleton extends Mob {

    private boolean shouldBurnInDay = true;

    public Skeleton() {
        getAttribute(Attribute.MOVEMENT_SPEED).setBaseValue(0.25);
    }

    public boolean shouldBurnInDay() {
        return shouldBurnInDay;
    }

    public void setShouldBurnInDay(boolean shouldBurnInDay) {
        this.shouldBurnInDay = shouldBurnInDay;
    }

    @Override
    public double height() {
        return 1.99;
    }
}
