/* Stand-in for Velocity's API: a player on the stand-in proxy, named on its input lines. */
package standin.velocity;

import com.velocitypowered.api.proxy.ConnectionRequestBuilder;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

final class StandInPlayer implements Player {

    private final StandInProxy proxy;
    private final String username;
    /** Derived from the name, as an offline-mode proxy does, so a name always gets the same id. */
    private final UUID uniqueId;
    private StandInConnection connection;

    StandInPlayer(StandInProxy proxy, String username) {
        this.proxy = proxy;
        this.username = username;
        this.uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + username).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public String getUsername() {
        return username;
    }

    @Override
    public Optional<ServerConnection> getCurrentServer() {
        return Optional.ofNullable(connection);
    }

    /** The connection to the current server, or null before the first one. */
    StandInConnection connection() {
        return connection;
    }

    void connection(StandInConnection connection) {
        this.connection = connection;
    }

    @Override
    public ConnectionRequestBuilder createConnectionRequest(RegisteredServer server) {
        return () -> proxy.connect(this, server);
    }

    @Override
    public void disconnect(Component reason) {
        proxy.disconnect(this, PlainTextComponentSerializer.plainText().serialize(reason));
    }
}
