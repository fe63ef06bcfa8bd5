/* Stand-in for Paper's API: a skeleton. The stand-in world has no daylight, so it never burns. */
package org.bukkit.entity;

public class Skeleton extends Mob {

    private boolean shouldBurnInDay = true;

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
