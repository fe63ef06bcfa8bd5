/* Stand-in for Velocity's API: fired when a player has connected to a server, first or by a switch. */
package com.velocitypowered.api.event.player;

import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import java.util.Optional;

public final class ServerConnectedEvent {

    private final Player player;
    private final Optional<RegisteredServer> previousServer;

    public ServerConnectedEvent(Player player, Optional<RegisteredServer> previousServer) {
        this.player = player;
        this.previousServer = previousServer;
    }

    public Player getPlayer() {
        return player;
    }

    /** The server the player was on before, empty on a first connection. */
    public Optional<RegisteredServer> getPreviousServer() {
        return previousServer;
    }
}
