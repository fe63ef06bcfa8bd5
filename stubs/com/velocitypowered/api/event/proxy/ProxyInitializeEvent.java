/* Stand-in for Velocity's API: fired once when the proxy has loaded its plug-ins. */
package com.velocitypowered.api.event.proxy;

public final class ProxyInitializeEvent {
}
