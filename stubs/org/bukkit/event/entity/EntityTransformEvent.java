/* Stand-in for Paper's API: an entity is about to turn into another. */
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

public class EntityTransformEvent extends EntityEvent implements Cancellable {

    /**
     * Only one result and no transform reason, unlike Paper's event.
     */
    private final Entity transformed;

    private boolean cancelled;

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }

    public EntityTransformEvent(Entity original, Entity transformed) {
        super(original);
        this.transformed = transformed;
    }

    public Entity getTransformedEntity() {
        return transformed;
    }
}
