/*
 * Plugin entry point that builds the shared services once at enable, wires the listeners and the
 * brooms command, and drives every arena from one repeating task. Startup migrates config.yml and
 * reads it into a Settings record before it constructs anything else, so every service sees the
 * final values. Each service is handed the plugin instance and reaches the others through the
 * getters below. Shutdown stops every game first, then shuts down the maze builder and clears the
 * sidebars.
 */
package me.quavotec.blockedrooms;

import me.quavotec.blockedrooms.arena.Arena;
import me.quavotec.blockedrooms.arena.ArenaManager;
import me.quavotec.blockedrooms.command.BroomsCommand;
import me.quavotec.blockedrooms.game.GameEntityRules;
import me.quavotec.blockedrooms.game.PlayerRules;
import me.quavotec.blockedrooms.game.PlayerSnapshots;
import me.quavotec.blockedrooms.game.QuitReason;
import me.quavotec.blockedrooms.game.ShopItems;
import me.quavotec.blockedrooms.maze.ChunkTickets;
import me.quavotec.blockedrooms.maze.MazeBuilder;
import me.quavotec.blockedrooms.proxy.ProxyMode;
import me.quavotec.blockedrooms.sidebar.SidebarManager;

import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class BlockedRooms extends JavaPlugin {

    private Settings settings;
    private Messages messages;
    private ArenaManager arenas;
    private ChunkTickets chunkTickets;
    private MazeBuilder mazeBuilder;
    private PlayerSnapshots snapshots;
    private SidebarManager sidebars;
    private ProxyMode proxy;
    private ShopItems shopItems;

    @Override
    public void onEnable() {
        // Writes the bundled config.yml only when none exists yet, so user edits survive restarts.
        saveDefaultConfig();
        FileConfiguration config = getConfig();
        // The defaults come from the config bundled in the jar. Migration runs before
        // Settings.from so that the settings read the upgraded values, and the file is saved only
        // when apply reports a rewrite.
        if (config.getDefaults() != null && ConfigUpdates.apply(config, config.getDefaults())) {
            saveConfig();
            getLogger().info("Updated config.yml to config-version " + ConfigUpdates.CURRENT + '.');
        }
        settings = Settings.from(config, getLogger());

        messages = new Messages(this);
        shopItems = new ShopItems(this);
        chunkTickets = new ChunkTickets(this);
        // The maze builder takes the ticket holder created just above, so chunkTickets must be
        // constructed first.
        mazeBuilder = new MazeBuilder(this, chunkTickets, settings.millisPerTick());
        snapshots = new PlayerSnapshots(this);
        sidebars = new SidebarManager(this);
        arenas = new ArenaManager(this);
        arenas.load();

        proxy = new ProxyMode(this);
        proxy.enable();

        getServer().getPluginManager().registerEvents(new PlayerRules(this), this);
        getServer().getPluginManager().registerEvents(new GameEntityRules(this), this);
        BroomsCommand command = new BroomsCommand(this);
        PluginCommand brooms = getCommand("brooms");
        brooms.setExecutor(command);
        brooms.setTabCompleter(command);

        // Once a second: advance every arena's game, then refresh the sidebars.
        getServer().getScheduler().runTaskTimer(this, () -> {
            // Runs on the main server thread every 20 ticks after a 20-tick delay. Games tick
            // before the sidebars refresh, so the display shows the state just computed.
            for (Arena arena : arenas.all()) {
                arena.game().tickSecond();
            }
            sidebars.refreshAll();
        }, 20L, 20L);

        // Reset every player already online.
        for (Player player : getServer().getOnlinePlayers()) {
            // Matters on a reload, where players are already online without a join event; each of
            // them gets these three calls in this order.
            PlayerRules.release(player);
            snapshots.restore(player);
            sidebars.refresh(player);
        }
    }

    @Override
    public void onDisable() {
        // Each service is null-checked because onDisable also runs when onEnable failed partway
        // and left later fields unset.
        if (arenas != null) {
            for (Arena arena : arenas.all()) {
                // Games are stopped while the maze builder and sidebars are still running, before
                // either is shut down or cleared.
                arena.game().stop(QuitReason.SHUTDOWN);
            }
        }
        if (mazeBuilder != null) {
            mazeBuilder.shutdown();
        }
        if (sidebars != null) {
            sidebars.clearAll();
        }
    }

    /**
     * These getters return null until onEnable has assigned the fields.
     */
    public Settings settings() {
        return settings;
    }

    public Messages messages() {
        return messages;
    }

    public ArenaManager arenas() {
        return arenas;
    }

    public ChunkTickets chunkTickets() {
        return chunkTickets;
    }

    public MazeBuilder mazeBuilder() {
        return mazeBuilder;
    }

    public PlayerSnapshots snapshots() {
        return snapshots;
    }

    public SidebarManager sidebars() {
        return sidebars;
    }

    public ProxyMode proxy() {
        return proxy;
    }

    public ShopItems shopItems() {
        return shopItems;
    }
}
