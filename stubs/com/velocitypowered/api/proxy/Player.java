/* Stand-in for Velocity's API: a player connected to the proxy. */
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.proxy.messages.ChannelMessageSource;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import java.util.Optional;
import java.util.UUID;

import net.kyori.adventure.text.Component;

public interface Player extends ChannelMessageSource {

    UUID getUniqueId();

    String getUsername();

    /** The connection to the server the player is on, empty before the first one. */
    Optional<ServerConnection> getCurrentServer();

    ConnectionRequestBuilder createConnectionRequest(RegisteredServer server);

    /** Closes the player's connection, showing them the reason. */
    void disconnect(Component reason);
}
