/*
 * Stand-in for Velocity's API: a proxy with named backend servers and no network. start() loads the
 * plug-in named by velocity-plugin.json and fires ProxyInitializeEvent; handle(line) plays one input
 * line (a player connecting, a server or client sending a plugin message, a player leaving) and
 * prints what the proxy does, one line per action. main reads the lines from standard input.
 */
package standin.velocity;

import com.google.inject.Inject;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.connection.PluginMessageEvent;
import com.velocitypowered.api.event.player.ServerConnectedEvent;
import com.velocitypowered.api.event.player.ServerPostConnectEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.config.ProxyConfig;
import com.velocitypowered.api.proxy.messages.ChannelMessageSource;
import com.velocitypowered.api.proxy.messages.ChannelRegistrar;
import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.proxy.server.ServerInfo;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.Yaml;

public final class StandInProxy implements ProxyServer {

    private final PrintStream out;
    private final Map<String, RegisteredServer> servers = new LinkedHashMap<>();
    private final ProxyConfig configuration;
    private final ChannelRegistrar channelRegistrar = new ChannelRegistrar();
    private final EventBus events = new EventBus();
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();

    /** A proxy with these backend servers; the try list is the same names in the same order. */
    public StandInProxy(List<String> serverNames, PrintStream out) {
        this.out = out;
        for (String name : serverNames) servers.put(name, new RegisteredServer(new ServerInfo(name)));
        this.configuration = new ProxyConfig(serverNames);
    }

    /** Runs the proxy on the servers named in args (default lobby game) until standard input ends. */
    public static void main(String[] args) throws Exception {
        // The plug-in's SLF4J log goes to standard output with the proxy's own lines; this must be
        // set before the first logger is made. The level for the plug-in's logger keeps its info
        // lines under mvn -q, where Maven's own SLF4J, set to errors only, may serve it.
        System.setProperty("org.slf4j.simpleLogger.logFile", "System.out");
        System.setProperty("org.slf4j.simpleLogger.showThreadName", "false");
        System.setProperty("org.slf4j.simpleLogger.log.blockedrooms", "info");
        StandInProxy proxy = new StandInProxy(args.length > 0 ? List.of(args) : List.of("lobby", "game"), System.out);
        proxy.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) proxy.handle(line);
    }

    /**
     * Loads the plug-in: reads velocity-plugin.json from the classpath, builds its main class
     * through the @Inject constructor, registers it for events and fires ProxyInitializeEvent.
     */
    public void start() throws Exception {
        String json;
        try (InputStream in = StandInProxy.class.getClassLoader().getResourceAsStream("velocity-plugin.json")) {
            if (in == null) throw new IOException("velocity-plugin.json is not on the classpath");
            json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // JSON is read as YAML; a tab outside a JSON string is only whitespace but YAML refuses it.
        Map<String, Object> descriptor = new Yaml().load(json.replace('\t', ' '));
        String id = (String) descriptor.get("id");

        Constructor<?> constructor = Arrays.stream(Class.forName((String) descriptor.get("main")).getConstructors())
                .filter(c -> c.isAnnotationPresent(Inject.class))
                .findFirst()
                .orElseThrow(() -> new IllegalStateException(descriptor.get("main") + " has no @Inject constructor"));
        Object[] arguments = new Object[constructor.getParameterCount()];
        for (int i = 0; i < arguments.length; i++) {
            Class<?> type = constructor.getParameterTypes()[i];
            if (type == ProxyServer.class) arguments[i] = this;
            else if (type == Logger.class) arguments[i] = LoggerFactory.getLogger(id);
            else throw new IllegalStateException("cannot inject " + type.getName());
        }
        events.register(constructor.newInstance(arguments));
        out.println("loaded " + descriptor.get("name") + " " + descriptor.get("version") + " (" + id + ")");
        events.fire(new ProxyInitializeEvent());
    }

    /**
     * Plays one input line: {@code <player> connect <server>}, {@code <player> send <channel> [text]}
     * (from the player's server), {@code <player> client <channel> [text]} (from the player's
     * client) or {@code <player> disconnect}. The text is written as DataOutputStream.writeUTF
     * writes it; without a text the payload is empty.
     */
    public void handle(String line) {
        String[] words = line.trim().split("\\s+", 4);
        if (words[0].isEmpty()) return;
        if (words.length < 2) {
            out.println("no action: " + line);
            return;
        }
        String action = words[1];
        StandInPlayer player = players.get(words[0]);
        if (action.equals("connect") && words.length >= 3) {
            RegisteredServer server = servers.get(words[2]);
            if (server == null) {
                out.println("unknown server: " + words[2]);
                return;
            }
            if (player == null) {
                player = new StandInPlayer(this, words[0]);
                players.put(words[0], player);
            }
            connect(player, server);
        } else if (player == null) {
            out.println("unknown player: " + words[0]);
        } else if ((action.equals("send") || action.equals("client")) && words.length >= 3) {
            pluginMessage(player, action.equals("send"), words[2], words.length == 4 ? words[3] : null);
        } else if (action.equals("disconnect")) {
            disconnect(player, null);
        } else {
            out.println("unknown action: " + line);
        }
    }

    /** Moves the player to the server: ServerConnectedEvent with the previous server, then ServerPostConnectEvent. */
    void connect(StandInPlayer player, RegisteredServer server) {
        Optional<RegisteredServer> previous = Optional.ofNullable(player.connection()).map(StandInConnection::server);
        events.fire(new ServerConnectedEvent(player, previous));
        player.connection(new StandInConnection(player, server, out));
        out.println(player.getUsername() + " -> " + server.getServerInfo().getName());
        events.fire(new ServerPostConnectEvent(player));
    }

    /** Removes the player and fires DisconnectEvent; reason is null when the player left on their own. */
    void disconnect(StandInPlayer player, String reason) {
        players.remove(player.getUsername());
        out.println(player.getUsername() + " disconnected" + (reason == null ? "" : ": " + reason));
        events.fire(new DisconnectEvent(player));
    }

    /** A message on a registered channel reaches plug-ins as a PluginMessageEvent; others pass on untouched. */
    private void pluginMessage(StandInPlayer player, boolean fromServer, String channel, String text) {
        MinecraftChannelIdentifier identifier = MinecraftChannelIdentifier.from(channel);
        ChannelMessageSource source = fromServer ? player.connection() : player;
        String from = fromServer
                ? player.connection().getServerInfo().getName() + " (server)"
                : player.getUsername() + " (client)";
        if (!channelRegistrar.isRegistered(identifier)) {
            out.println(identifier.getId() + " from " + from + ": not registered, forwarded");
            return;
        }
        PluginMessageEvent event = events.fire(new PluginMessageEvent(source, identifier, writeUtf(text)));
        out.println(identifier.getId() + " from " + from + ": forward result "
                + (event.getResult().isAllowed() ? "forward" : "handled"));
    }

    private static byte[] writeUtf(String text) {
        if (text == null) return new byte[0];
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream data = new DataOutputStream(bytes)) {
            data.writeUTF(text);
        } catch (IOException impossible) {
            throw new IllegalStateException(impossible);
        }
        return bytes.toByteArray();
    }

    @Override
    public ChannelRegistrar getChannelRegistrar() {
        return channelRegistrar;
    }

    @Override
    public Optional<RegisteredServer> getServer(String name) {
        return Optional.ofNullable(servers.get(name));
    }

    @Override
    public ProxyConfig getConfiguration() {
        return configuration;
    }
}
