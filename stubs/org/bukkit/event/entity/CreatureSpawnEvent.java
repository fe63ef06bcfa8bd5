/* Stand-in for Paper's API: a living entity is about to be added to a world. */
package org.bukkit.event.entity;

import org.bukkit.Location;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;

public class CreatureSpawnEvent extends EntityEvent implements Cancellable {

    /** Why the entity spawns. */
    public enum SpawnReason {
        /**
         * Only a few of Paper's spawn reasons, so values such as SPAWNER_EGG or BREEDING don't
         * exist here.
         */
        NATURAL, JOCKEY, MOUNT, PATROL, RAID, REINFORCEMENTS, TRAP, VILLAGE_INVASION, COMMAND, CUSTOM, DEFAULT
    }

    private final SpawnReason reason;

    private boolean cancelled;

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }

    public CreatureSpawnEvent(LivingEntity entity, SpawnReason reason) {
        super(entity);
        this.reason = reason;
    }

    @Override
    public LivingEntity getEntity() {
        return (LivingEntity) entity;
    }

    public Location getLocation() {
        return entity.getLocation();
    }

    public SpawnReason getSpawnReason() {
        return reason;
    }
}
