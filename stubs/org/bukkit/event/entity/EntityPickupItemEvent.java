/* Stand-in for Paper's API: a living entity is about to pick up an item. */
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.ItemStack;

public class EntityPickupItemEvent extends EntityEvent implements Cancellable {

    private final ItemStack item;

    private boolean cancelled;

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }

    public EntityPickupItemEvent(LivingEntity entity, ItemStack item) {
        super(entity);
        this.item = item;
    }

    @Override
    public LivingEntity getEntity() {
        return (LivingEntity) entity;
    }

    /**
     * Paper's event carries the Item entity through getItem, while this stub holds just a stack.
     */
    public ItemStack getItemStack() {
        return item;
    }
}
