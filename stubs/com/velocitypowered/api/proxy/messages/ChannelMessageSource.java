/* Stand-in for Velocity's API: anything a plugin message can come from (a player or a server connection). */
package com.velocitypowered.api.proxy.messages;

public interface ChannelMessageSource {
}
