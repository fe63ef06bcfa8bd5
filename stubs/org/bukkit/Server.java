/*
 * Stand-in for Paper's API: the server, holding the worlds, the players, the plug-in services and
 * the commands. Besides the members the plug-in calls it has the host's own actions, which the
 * stand-in console drives: players connecting and leaving, commands and tab completion, damage,
 * death and respawn, and ticks (the scheduler first, then every world). Everything it prints goes
 * to one stream.
 */
package org.bukkit;

import com.destroystokyo.paper.entity.ai.MobGoals;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

public class Server {

    private final PrintStream out;
    private final Thread mainThread = Thread.currentThread();
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<UUID, Player> online = new LinkedHashMap<>();
    /** What the server keeps of players who left, as a real server keeps their player data. */
    private final Map<UUID, Player> offline = new HashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Messenger messenger = new Messenger();
    private final ScoreboardManager scoreboardManager = new ScoreboardManager();
    private final MobGoals mobGoals = new MobGoals();
    private final ConsoleCommandSender console = new ConsoleCommandSender(this);
    private final Set<String> ops = new HashSet<>();
    private int nextEntityId = 1;

    public Server(PrintStream out) {
        this.out = out;
        Bukkit.setServer(this);
    }

    /** Prints one line of what happens on the server. */
    public void print(String line) {
        out.println(line);
    }

    // --- what the plug-in asks for ---

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public Messenger getMessenger() {
        return messenger;
    }

    public ScoreboardManager getScoreboardManager() {
        return scoreboardManager;
    }

    public MobGoals getMobGoals() {
        return mobGoals;
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    public boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    public World getWorld(String name) {
        return worlds.get(name);
    }

    public List<World> getWorlds() {
        return new ArrayList<>(worlds.values());
    }

    public Player getPlayer(UUID id) {
        return online.get(id);
    }

    public Player getPlayerExact(String name) {
        for (Player player : online.values()) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    public Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(online.values());
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    // --- the host's own actions ---

    public World createWorld(String name, int minHeight, int maxHeight, double spawnX, double spawnY, double spawnZ) {
        World world = new World(this, name, minHeight, maxHeight, spawnX, spawnY, spawnZ);
        worlds.put(name, world);
        return world;
    }

    public int nextEntityId() {
        return nextEntityId++;
    }

    /** Makes a plug-in's command known by its name and aliases. */
    public void registerCommand(PluginCommand command) {
        commands.put(command.getName().toLowerCase(Locale.ROOT), command);
        for (String alias : command.getAliases()) {
            commands.putIfAbsent(alias.toLowerCase(Locale.ROOT), command);
        }
    }

    /** Makes a player an operator, now and whenever they connect. */
    public void setOp(String name) {
        ops.add(name.toLowerCase(Locale.ROOT));
        Player player = getPlayerExact(name);
        if (player != null) {
            player.setOp(true);
        }
    }

    /** A player connects: back where they left, with what they had, or new at the first world's spawn. */
    public Player connect(String name) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        Player player = new Player(name, id);
        World world = worlds.values().iterator().next();
        player.place(nextEntityId(), world, world.getSpawnLocation());
        Player old = offline.remove(id);
        if (old != null) {
            player.copyFrom(old);
        }
        player.setOp(ops.contains(name.toLowerCase(Locale.ROOT)));
        player.setOnline(true);
        player.getWorld().add(player);
        online.put(id, player);
        print(name + " joined the game");
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    /** A player disconnects; the server keeps their state for their next visit. */
    public void disconnect(Player player) {
        if (!player.isOnline()) {
            return;
        }
        pluginManager.callEvent(new PlayerQuitEvent(player));
        player.setOnline(false);
        player.remove();
        online.remove(player.getUniqueId());
        offline.put(player.getUniqueId(), player);
        print(player.getName() + " left the game");
    }

    /** Runs a command line such as "brooms create maze" for the sender. */
    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] words = line.split(" ", -1);
        PluginCommand command = getPluginCommand(words[0]);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** What tab completion offers for the last word of a partly typed command line. */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] words = line.split(" ", -1);
        PluginCommand command = getPluginCommand(words[0]);
        if (command == null || words.length < 2) {
            return List.of();
        }
        return command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /**
     * Deals damage as the game does: an invulnerable entity, or a player in creative or spectator
     * mode, takes none (except from the void); otherwise the damage event comes first, then health
     * drops by its final damage, and at zero the entity dies.
     */
    public boolean damage(Entity target, EntityDamageEvent.DamageCause cause, double amount, Entity damager) {
        if (!(target instanceof LivingEntity living) || living.isDead()) {
            return false;
        }
        boolean immune = target.isInvulnerable() || target instanceof Player player
                && (player.getGameMode() == GameMode.CREATIVE || player.getGameMode() == GameMode.SPECTATOR);
        if (immune && cause != EntityDamageEvent.DamageCause.VOID) {
            return false;
        }
        EntityDamageEvent event = damager == null ? new EntityDamageEvent(target, cause, amount)
                : new EntityDamageByEntityEvent(damager, target, cause, amount);
        pluginManager.callEvent(event);
        if (event.isCancelled()) {
            return false;
        }
        living.setHealth(living.getHealth() - event.getFinalDamage());
        if (living.isDead()) {
            if (target instanceof Player player) {
                die(player);
            } else {
                target.remove();
            }
        }
        return true;
    }

    private void die(Player player) {
        List<ItemStack> drops = new ArrayList<>();
        for (ItemStack stack : player.getInventory().getContents()) {
            if (stack != null && !stack.isEmpty()) {
                drops.add(stack);
            }
        }
        PlayerDeathEvent event = new PlayerDeathEvent(player, drops, Math.min(100, player.getLevel() * 7));
        print(player.getName() + " died");
        pluginManager.callEvent(event);
        player.getInventory().clear();
        player.setLevel(0);
        player.setExp(0f);
        for (var effect : player.getActivePotionEffects()) {
            player.removePotionEffect(effect.getType());
        }
    }

    /**
     * A dead player comes back with full health and food at the respawn point, as a new entity: the
     * transient attribute modifiers are gone.
     */
    public void respawn(Player player) {
        if (!player.isDead()) {
            return;
        }
        for (Attribute attribute : Attribute.values()) {
            AttributeInstance instance = player.getAttribute(attribute);
            for (AttributeModifier modifier : instance.getModifiers()) {
                instance.removeModifier(modifier.getKey());
            }
        }
        player.setHealth(player.maxHealth());
        player.setFoodLevel(20);
        player.setSaturation(5f);
        player.setFallDistance(0f);
        PlayerRespawnEvent event = new PlayerRespawnEvent(player, worlds.values().iterator().next().getSpawnLocation());
        pluginManager.callEvent(event);
        player.moveTo(event.getRespawnLocation());
        print(player.getName() + " respawned");
    }

    /** One server tick: due tasks first, then every world. */
    public void tick() {
        scheduler.tick();
        for (World world : getWorlds()) {
            world.tick();
        }
    }
}
