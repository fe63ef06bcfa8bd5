/* Stand-in for Velocity's API: a player's connection to a backend server. */
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.proxy.messages.ChannelMessageSource;
import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier;
import com.velocitypowered.api.proxy.server.ServerInfo;

public interface ServerConnection extends ChannelMessageSource {

    Player getPlayer();

    ServerInfo getServerInfo();

    /** Sends the backend server a plugin message through this connection. */
    void sendPluginMessage(MinecraftChannelIdentifier identifier, byte[] data);
}
