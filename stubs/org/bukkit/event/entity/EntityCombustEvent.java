/* Stand-in for Paper's API: an entity is about to catch fire. */
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

public class EntityCombustEvent extends EntityEvent implements Cancellable {

    private final float duration;

    private boolean cancelled;

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }

    public EntityCombustEvent(Entity entity, float duration) {
        super(entity);
        this.duration = duration;
    }

    /** How long it burns, in seconds. */
    public float getDuration() {
        return duration;
    }
}
