/* Stand-in for Velocity's API: a prepared move of a player to another server. */
package com.velocitypowered.api.proxy;

public interface ConnectionRequestBuilder {

    /** Starts the move without waiting for or reporting its outcome. */
    void fireAndForget();
}
