/* Stand-in for Paper's API: static access to the one running server. */
package org.bukkit;

import com.destroystokyo.paper.entity.ai.MobGoals;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

public final class Bukkit {

    private static Server server;

    private Bukkit() {
    }

    /** The stand-in server sets itself here when it starts. */
    public static void setServer(Server server) {
        // Any earlier server is silently replaced, whereas Bukkit's setServer throws when a server
        // is already set.
        Bukkit.server = server;
    }

    public static Server getServer() {
        return server;
    }

    public static World getWorld(String name) {
        return server.getWorld(name);
    }

    public static Player getPlayer(UUID id) {
        return server.getPlayer(id);
    }

    public static Player getPlayerExact(String name) {
        return server.getPlayerExact(name);
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return server.getOnlinePlayers();
    }

    public static BukkitScheduler getScheduler() {
        return server.getScheduler();
    }

    public static PluginManager getPluginManager() {
        return server.getPluginManager();
    }

    public static ScoreboardManager getScoreboardManager() {
        return server.getScoreboardManager();
    }

    public static MobGoals getMobGoals() {
        return server.getMobGoals();
    }

    public static boolean isPrimaryThread() {
        return server.isPrimaryThread();
    }
}
