/* Stand-in for Velocity's API: the channels whose messages reach plug-ins as events. */
package com.velocitypowered.api.proxy.messages;

import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class ChannelRegistrar {

    private final Set<MinecraftChannelIdentifier> registered = ConcurrentHashMap.newKeySet();

    public void register(MinecraftChannelIdentifier... identifiers) {
        registered.addAll(Arrays.asList(identifiers));
    }

    /** Used by the proxy: whether messages on this channel go to plug-ins. */
    public boolean isRegistered(MinecraftChannelIdentifier identifier) {
        return registered.contains(identifier);
    }
}
