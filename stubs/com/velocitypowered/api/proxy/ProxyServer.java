/* Stand-in for Velocity's API: the proxy as plug-ins see it. */
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.proxy.config.ProxyConfig;
import com.velocitypowered.api.proxy.messages.ChannelRegistrar;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import java.util.Optional;

public interface ProxyServer {

    ChannelRegistrar getChannelRegistrar();

    /** The backend server with this name, if the proxy knows one. */
    Optional<RegisteredServer> getServer(String name);

    ProxyConfig getConfiguration();
}
