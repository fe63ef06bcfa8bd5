/*
 * Proxy side of the return channel: records the server each player arrived from, and moves them
 * back when a backend sends a return command on brooms:proxy. onConnected keeps the cameFrom map
 * current and onDisconnect clears it. onPostConnect announces the channel to each new backend, so
 * that the backend sees the player listening on it. sendBack prefers the recorded server, then the
 * first other server in the proxy's try list, and otherwise disconnects the player.
 */
package me.quavotec.blockedrooms.velocity;

import com.google.inject.Inject;
import com.velocitypowered.api.event.PostOrder;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.connection.PluginMessageEvent;
import com.velocitypowered.api.event.player.ServerConnectedEvent;
import com.velocitypowered.api.event.player.ServerPostConnectEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.slf4j.Logger;

public final class BlockedRoomsVelocity {

    private static final MinecraftChannelIdentifier CHANNEL =
            MinecraftChannelIdentifier.create("brooms", "proxy");
    /** Modern channel registration channel. */
    private static final MinecraftChannelIdentifier REGISTER =
            MinecraftChannelIdentifier.from("minecraft:register");

    private final ProxyServer proxy;
    private final Logger logger;

    /**
     * Maps player UUID to the name of the server they were on before the current one; it is
     * concurrent since events for different players may be handled on different threads.
     */
    private final Map<UUID, String> cameFrom = new ConcurrentHashMap<>();

    @Inject
    public BlockedRoomsVelocity(ProxyServer proxy, Logger logger) {
        this.proxy = proxy;
        this.logger = logger;
    }

    @Subscribe
    public void onInitialize(ProxyInitializeEvent event) {
        // Registering the identifier lets messages on it reach onPluginMessage.
        proxy.getChannelRegistrar().register(CHANNEL);
        logger.info("Blocked Rooms: players who leave a game go back to the server they came from.");
    }

    /** Remembers where each player came from. Runs after other plugins' handlers. */
    @Subscribe(order = PostOrder.LAST)
    public void onConnected(ServerConnectedEvent event) {
        UUID id = event.getPlayer().getUniqueId();
        Optional<RegisteredServer> previous = event.getPreviousServer();
        if (previous.isPresent()) {
            cameFrom.put(id, previous.get().getServerInfo().getName());
        } else {
            // A first connection has no previous server, so any old record is dropped rather than
            // left pointing at a stale server.
            cameFrom.remove(id);
        }
    }

    /**
     * Sends the backend a registration of the channel after each server connection.
     */
    @Subscribe
    public void onPostConnect(ServerPostConnectEvent event) {
        event.getPlayer().getCurrentServer().ifPresent(server ->
                server.sendPluginMessage(REGISTER, CHANNEL.getId().getBytes(StandardCharsets.UTF_8)));
    }

    @Subscribe
    public void onDisconnect(DisconnectEvent event) {
        cameFrom.remove(event.getPlayer().getUniqueId());
    }

    @Subscribe
    public void onPluginMessage(PluginMessageEvent event) {
        if (!CHANNEL.equals(event.getIdentifier())) return;

        // Never forward: this channel is between Velocity and a BlockedRooms server only.
        event.setResult(PluginMessageEvent.ForwardResult.handled());

        // Only a backend can ask to move a player; messages from the client side are consumed and
        // ignored.
        if (!(event.getSource() instanceof ServerConnection source)) return;

        String command;
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(event.getData()))) {
            // Reads the first length-prefixed string written by the backend's writeUTF; a short or
            // malformed payload is dropped.
            command = in.readUTF();
        } catch (IOException ignored) {
            return;
        }

        if ("return".equals(command)) {
            sendBack(source.getPlayer(), source.getServerInfo().getName());
        }
    }

    private void sendBack(Player player, String currentServer) {
        // A record naming the server the player is on now is filtered out, as is a name the proxy
        // no longer knows.
        Optional<RegisteredServer> target = Optional.ofNullable(cameFrom.get(player.getUniqueId()))
                .filter(name -> !name.equals(currentServer))
                .flatMap(proxy::getServer);

        if (target.isEmpty()) {
            // No record, or it points back at the current server: use the first other registered
            // server in the try list.
            for (String name : proxy.getConfiguration().getAttemptConnectionOrder()) {
                if (!name.equals(currentServer) && proxy.getServer(name).isPresent()) {
                    target = proxy.getServer(name);
                    break;
                }
            }
        }

        if (target.isPresent()) {
            player.createConnectionRequest(target.get()).fireAndForget();
        } else {
            // No other registered server exists, so the player is disconnected with a message.
            player.disconnect(Component.text("Thanks for playing!", NamedTextColor.GOLD));
        }
    }
}
