/* Stand-in for Paper's API: a spectating player is about to stop watching through an entity. */
package com.destroystokyo.paper.event.player;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.player.PlayerEvent;

/**
 * Unlike Paper's event, this stub declares no handler list.
 */
public class PlayerStopSpectatingEntityEvent extends PlayerEvent implements Cancellable {

    private final Entity target;

    private boolean cancelled;

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }

    public PlayerStopSpectatingEntityEvent(Player player, Entity target) {
        super(player);
        this.target = target;
    }

    public Entity getSpectatorTarget() {
        return target;
    }
}
