/* Stand-in for Paper's API: a player-like figure wearing a profile's skin. */
package org.bukkit.entity;

import io.papermc.paper.datacomponent.item.ResolvableProfile;

import net.kyori.adventure.text.Component;

public class Mannequin extends LivingEntity {

    private ResolvableProfile profile;
    private Component description;
    private boolean immovable;
    private Pose pose = Pose.STANDING;

    public ResolvableProfile getProfile() {
        return profile;
    }

    public void setProfile(ResolvableProfile profile) {
        this.profile = profile;
    }

    public Component getDescription() {
        return description;
    }

    public void setDescription(Component description) {
        this.description = description;
    }

    public boolean isImmovable() {
        return immovable;
    }

    public void setImmovable(boolean immovable) {
        this.immovable = immovable;
    }

    public Pose getPose() {
        return pose;
    }

    /** Sets the pose; fixed keeps it from changing by itself. */
    public void setPose(Pose pose, boolean fixed) {
        // In Paper a fixed pose stops the server from changing it, but this stub ignores fixed and
        // just stores the pose.
        this.pose = pose;
    }

    @Override
    public double height() {
        return pose == Pose.SLEEPING ? 0.2 : 1.8;
    }
}
