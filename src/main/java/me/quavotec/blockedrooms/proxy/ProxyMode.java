/*
 * Auto-joins connecting players into the configured proxy arena and, when they are turned away or
 * leave it, sends them back through the proxy. onJoin schedules joinArena after a short delay, and
 * both refusals and afterQuit go through sendBack. sendBack waits until the client lists the
 * brooms channel and then writes a return message. After six failed tries it connects the player
 * to fallback-server over the BungeeCord channel, or kicks them. The arena name is read from
 * config on every call, so setArena takes effect at once.
 */
package me.quavotec.blockedrooms.proxy;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import me.quavotec.blockedrooms.BlockedRooms;
import me.quavotec.blockedrooms.Messages;
import me.quavotec.blockedrooms.arena.Arena;
import me.quavotec.blockedrooms.game.JoinResult;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Network mode: players who connect go into the configured arena without needing /join.
 *
 * <p>When they leave the arena, they are returned to the proxy: a plugin message over
 * {@code brooms:proxy}, answered by the BlockedRooms Velocity plugin, which sends them back to the
 * player's previous server. If no proxy plugin is listening, fallback-server is used, or the
 * player is kicked.
 */
public final class ProxyMode implements Listener {

    public static final String CHANNEL = "brooms:proxy";
    /** Players with this permission are neither auto-joined nor sent back. */
    public static final String ADMIN_PERMISSION = "brooms.admin";

    private static final String BUNGEE_CHANNEL = "BungeeCord";
    /** Delay before auto-joining, also used between send-back attempts. */
    private static final long JOIN_DELAY_TICKS = 10L;
    /** Tries before giving up on the proxy plugin and moving the player another way. */
    private static final int SEND_ATTEMPTS = 6;

    private final BlockedRooms plugin;

    public ProxyMode(BlockedRooms plugin) {
        this.plugin = plugin;
    }

    /**
     * Both outgoing channels are registered here so that sendPluginMessage can use them later.
     */
    public void enable() {
        plugin.getServer().getMessenger().registerOutgoingPluginChannel(plugin, CHANNEL);
        plugin.getServer().getMessenger().registerOutgoingPluginChannel(plugin, BUNGEE_CHANNEL);
        plugin.getServer().getPluginManager().registerEvents(this, plugin);

        String arena = arenaName();
        if (!arena.isEmpty()) {
            plugin.getLogger().info("Proxy mode: players who connect go into arena '" + arena + "'.");
        }
    }

    /** The arena players auto-join; empty means proxy mode is off. */
    public String arenaName() {
        return plugin.getConfig().getString("proxy.arena", "");
    }

    public boolean isProxyArena(Arena arena) {
        return arena.name().equalsIgnoreCase(arenaName());
    }

    public void setArena(Arena arena) {
        // Null clears the arena by storing an empty name, which arenaName treats as proxy mode
        // off; the config is saved straight away.
        plugin.getConfig().set("proxy.arena", arena == null ? "" : arena.name());
        plugin.saveConfig();
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Admins, and everyone while no arena is set, stay where they connected.
        if (arenaName().isEmpty() || isAdmin(player)) return;
        Bukkit.getScheduler().runTaskLater(plugin, () -> joinArena(player), JOIN_DELAY_TICKS);
    }

    private void joinArena(Player player) {
        // During the delay the player may have left, or joined an arena some other way.
        if (!player.isOnline() || plugin.arenas().arenaOf(player) != null) return;
        Arena arena = plugin.arenas().get(arenaName());
        // An arena name that matches no loaded arena counts as DISABLED, so the player is sent
        // back with the unavailable message; any other result leaves them in the game.
        JoinResult result = arena == null ? JoinResult.DISABLED : arena.game().join(player);
        switch (result) {
            case RUNNING -> sendBack(player, "proxy-game-running");
            case FULL -> sendBack(player, "join-full");
            case DISABLED -> sendBack(player, "proxy-unavailable");
            default -> { }
        }
    }

    /** Returns a player who left the proxy arena to the proxy. */
    public void afterQuit(Player player, Arena arena) {
        // Skipped while the plugin is disabled, since the retries below schedule tasks, which
        // Bukkit refuses for a disabled plugin.
        if (!plugin.isEnabled() || !isProxyArena(arena) || isAdmin(player)) return;
        sendBack(player, null);
    }

    private void sendBack(Player player, String messageKey) {
        if (messageKey != null) {
            plugin.messages().send(player, messageKey, Messages.ph("arena", arenaName()));
        }
        attemptSendBack(player, 1);
    }

    /**
     * "Return" is only honoured by the Velocity plugin. While the player's client isn't listening
     * on the channel, retry a few times, then fall back to the configured server or a kick.
     */
    private void attemptSendBack(Player player, int attempt) {
        if (!player.isOnline()) return;

        if (player.getListeningPluginChannels().contains(CHANNEL)) {
            player.sendPluginMessage(plugin, CHANNEL, message("return"));
            return;
        }

        // With six attempts ten ticks apart, the last check runs fifty ticks after the first:
        // attempts 1 to 5 each reschedule, and attempt 6 falls through.
        if (attempt < SEND_ATTEMPTS) {
            Bukkit.getScheduler().runTaskLater(plugin, () -> attemptSendBack(player, attempt + 1), JOIN_DELAY_TICKS);
            return;
        }

        String fallback = plugin.getConfig().getString("proxy.fallback-server", "");
        if (!fallback.isEmpty()) {
            // Connect followed by a server name is the BungeeCord messaging request to move the
            // player.
            player.sendPluginMessage(plugin, BUNGEE_CHANNEL, message("Connect", fallback));
        } else {
            player.kick(plugin.messages().get("proxy-kick"));
        }
    }

    private static byte[] message(String... parts) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            // writeUTF prefixes each string with its two-byte length, which is what the receiving
            // readUTF expects.
            for (String part : parts) out.writeUTF(part);
        } catch (IOException impossible) {
            throw new IllegalStateException(impossible);
        }
        return bytes.toByteArray();
    }

    public static boolean isAdmin(Player player) {
        return player.hasPermission(ADMIN_PERMISSION);
    }
}
