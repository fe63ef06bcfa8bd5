/* Stand-in for Paper's API: an armour stand; a marker one has no hitbox. */
package org.bukkit.entity;

public class ArmorStand extends LivingEntity {

    private boolean marker;
    private boolean arms;
    private boolean basePlate = true;

    public boolean isMarker() {
        return marker;
    }

    public void setMarker(boolean marker) {
        this.marker = marker;
    }

    public boolean hasArms() {
        return arms;
    }

    public void setArms(boolean arms) {
        this.arms = arms;
    }

    public boolean hasBasePlate() {
        return basePlate;
    }

    public void setBasePlate(boolean basePlate) {
        this.basePlate = basePlate;
    }

    @Override
    public double width() {
        return marker ? 0 : 0.5;
    }

    @Override
    public double height() {
        return marker ? 0 : 1.975;
    }
}
