/* Stand-in for Paper's API: a player is about to be teleported. */
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerTeleportEvent extends PlayerEvent implements Cancellable {

    /** What moves the player. */
    public enum TeleportCause {
        /**
         * Paper's TeleportCause has many more causes, such as ENDER_PEARL and NETHER_PORTAL; this
         * stub has only these four.
         */
        PLUGIN, COMMAND, SPECTATE, UNKNOWN
    }

    private final Location from;
    private Location to;
    private final TeleportCause cause;

    private boolean cancelled;

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }

    public PlayerTeleportEvent(Player player, Location from, Location to, TeleportCause cause) {
        super(player);
        this.from = from;
        this.to = to;
        this.cause = cause;
    }

    public Location getFrom() {
        return from;
    }

    public Location getTo() {
        return to;
    }

    public void setTo(Location to) {
        this.to = to;
    }

    public TeleportCause getCause() {
        return cause;
    }
}
