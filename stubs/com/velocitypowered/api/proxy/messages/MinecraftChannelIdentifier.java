/* Stand-in for Velocity's API: a plugin message channel named namespace:name. */
package com.velocitypowered.api.proxy.messages;

public final class MinecraftChannelIdentifier {

    private final String namespace;
    private final String name;

    private MinecraftChannelIdentifier(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    /**
     * Any strings are accepted here, whereas Velocity's create checks both parts against its
     * allowed characters and throws on a bad one.
     */
    public static MinecraftChannelIdentifier create(String namespace, String name) {
        return new MinecraftChannelIdentifier(namespace, name);
    }

    /** Parses "namespace:name"; without a colon the namespace is minecraft. */
    public static MinecraftChannelIdentifier from(String identifier) {
        int colon = identifier.indexOf(':');
        if (colon < 0) return new MinecraftChannelIdentifier("minecraft", identifier);
        return new MinecraftChannelIdentifier(identifier.substring(0, colon), identifier.substring(colon + 1));
    }

    /** The full name, namespace:name. */
    public String getId() {
        return namespace + ":" + name;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof MinecraftChannelIdentifier id && getId().equals(id.getId());
    }

    @Override
    public int hashCode() {
        return getId().hashCode();
    }

    @Override
    public String toString() {
        return getId();
    }
}
