/* Stand-in for Velocity's API: a plugin message on a registered channel, from a server or a client. */
package com.velocitypowered.api.event.connection;

import com.velocitypowered.api.proxy.messages.ChannelMessageSource;
import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier;

public final class PluginMessageEvent {

    private final ChannelMessageSource source;
    private final MinecraftChannelIdentifier identifier;
    private final byte[] data;
    private ForwardResult result = ForwardResult.forward();

    public PluginMessageEvent(ChannelMessageSource source, MinecraftChannelIdentifier identifier, byte[] data) {
        this.source = source;
        this.identifier = identifier;
        this.data = data;
    }

    /** The server connection or the player that sent the message. */
    public ChannelMessageSource getSource() {
        return source;
    }

    public MinecraftChannelIdentifier getIdentifier() {
        return identifier;
    }

    public byte[] getData() {
        return data.clone();
    }

    public ForwardResult getResult() {
        return result;
    }

    public void setResult(ForwardResult result) {
        this.result = result;
    }

    /** Whether the proxy passes the message on to the other side, or drops it as handled. */
    public static final class ForwardResult {

        private static final ForwardResult FORWARD = new ForwardResult(true);
        private static final ForwardResult HANDLED = new ForwardResult(false);

        private final boolean allowed;

        private ForwardResult(boolean allowed) {
            this.allowed = allowed;
        }

        public static ForwardResult forward() {
            return FORWARD;
        }

        public static ForwardResult handled() {
            return HANDLED;
        }

        /** True when the message is passed on. */
        public boolean isAllowed() {
            return allowed;
        }
    }
}
