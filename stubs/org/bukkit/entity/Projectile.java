/* Stand-in for Paper's API: something shot, remembering who shot it. */
package org.bukkit.entity;

public class Projectile extends Entity {

    private LivingEntity shooter;

    public LivingEntity getShooter() {
        return shooter;
    }

    public void setShooter(LivingEntity shooter) {
        this.shooter = shooter;
    }

    @Override
    public double width() {
        return 0.5;
    }

    @Override
    public double height() {
        return 0.5;
    }
}
