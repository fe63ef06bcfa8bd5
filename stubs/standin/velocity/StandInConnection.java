/* Stand-in for Velocity's API: a player's connection to a backend of the stand-in proxy. */
package standin.velocity;

import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.proxy.server.ServerInfo;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

final class StandInConnection implements ServerConnection {

    private final StandInPlayer player;
    private final RegisteredServer server;
    private final PrintStream out;

    StandInConnection(StandInPlayer player, RegisteredServer server, PrintStream out) {
        this.player = player;
        this.server = server;
        this.out = out;
    }

    @Override
    public Player getPlayer() {
        return player;
    }

    @Override
    public ServerInfo getServerInfo() {
        return server.getServerInfo();
    }

    RegisteredServer server() {
        return server;
    }

    /** There is no backend behind the stand-in, so the message is printed with its payload as text. */
    @Override
    public void sendPluginMessage(MinecraftChannelIdentifier identifier, byte[] data) {
        out.println("to " + server.getServerInfo().getName() + " via " + player.getUsername() + ": "
                + identifier.getId() + " \"" + new String(data, StandardCharsets.UTF_8) + "\"");
    }
}
