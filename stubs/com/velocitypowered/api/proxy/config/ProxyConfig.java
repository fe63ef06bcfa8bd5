/* Stand-in for Velocity's API: the proxy's settings. */
package com.velocitypowered.api.proxy.config;

import java.util.List;

public final class ProxyConfig {

    private final List<String> attemptConnectionOrder;

    public ProxyConfig(List<String> attemptConnectionOrder) {
        this.attemptConnectionOrder = List.copyOf(attemptConnectionOrder);
    }

    /** The try list: server names a joining player is sent to, in order. */
    public List<String> getAttemptConnectionOrder() {
        return attemptConnectionOrder;
    }
}
