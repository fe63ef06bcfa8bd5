/*
 * Stand-in for a Paper server, which can't be had here: it makes a world named "world" (build
 * heights -64 to 320, spawn at 0 64 0), loads the plug-in named in plugin.yml (its main class,
 * commands and permission defaults) with the data folder given on the command line (default
 * run/), enables it, then reads standard input line by line until it ends and disables it.
 *
 * Lines:
 *   <command>                   a console command, e.g. brooms create maze
 *   op <player>                 makes the player an operator
 *   reload                      disables the plug-in and enables a fresh copy, players staying online
 *   wait <ticks>                lets that many server ticks pass
 *   spawn skeleton <x> <y> <z>  a natural spawn (CreatureSpawnEvent with reason NATURAL)
 *   @<player> /<command>        the player runs the command (connecting first if offline)
 *   @<player> leave             the player disconnects
 *   @<player> register <channel>      the player's connection registers a plugin channel
 *   @<player> tab /<partial command>  prints what tab completion offers there
 *   @<player> look              prints the player's position, state, hotbar, sidebar and the entities near
 *   @<player> goto <x> <y> <z> [<yaw> <pitch>]  the player moves there (a drop of more than 3 blocks onto a block hurts)
 *   @<player> sprint on|off     starts or stops sprinting (not while food is 6 or less)
 *   @<player> slot <0-8>        picks a hotbar slot
 *   @<player> use               right-clicks into the air with the held item
 *   @<player> click <entity>    right-clicks an entity (by the id look shows)
 *   @<player> attack <entity>   left-clicks an entity: PrePlayerAttackEntityEvent, then the damage
 * Every input line is echoed after "> ", and all the server does is printed after it.
 */
package standin.paper;

import io.papermc.paper.event.player.PrePlayerAttackEntityEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Skeleton;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerArmorStandManipulateEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Score;
import org.yaml.snakeyaml.Yaml;

public final class StandInServer {

    /** How far a player reaches to click or hit an entity, and how far look lists entities. */
    private static final double REACH = 6;
    private static final double NEAR = 24;

    private final Server server;
    private final File dataFolder;
    private JavaPlugin plugin;

    public StandInServer(File dataFolder, PrintStream out) {
        server = new Server(out);
        server.createWorld("world", -64, 320, 0, 64, 0);
        this.dataFolder = dataFolder;
        enable();
    }

    /** Loads the plug-in and enables it; a failing onEnable disables it again. */
    private void enable() {
        plugin = load(dataFolder);
        server.print("[" + plugin.getName() + "] Enabling " + plugin.getName());
        try {
            plugin.setEnabled(true);
        } catch (RuntimeException e) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), e);
            plugin.setEnabled(false);
        }
    }

    public static void main(String[] args) throws IOException {
        StandInServer host = new StandInServer(new File(args.length > 0 ? args[0] : "run"), System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            host.handle(line);
        }
        host.stop();
    }

    /**
     * Loads the plug-in as plugin.yml describes it: main class, commands and permission defaults.
     * Like the real loader it reads the file as plain YAML, since permission names hold dots.
     */
    @SuppressWarnings("unchecked")
    private JavaPlugin load(File dataFolder) {
        Map<String, Object> description = new Yaml().load(new InputStreamReader(
                StandInServer.class.getClassLoader().getResourceAsStream("plugin.yml"), StandardCharsets.UTF_8));
        JavaPlugin loaded;
        try {
            loaded = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Can't load " + description.get("main"), e);
        }
        loaded.init(server, (String) description.get("name"), dataFolder);
        Map<String, Map<String, Object>> commands =
                (Map<String, Map<String, Object>>) description.getOrDefault("commands", Map.of());
        commands.forEach((name, command) -> server.registerCommand(new PluginCommand(name,
                (List<String>) (command == null ? List.of() : command.getOrDefault("aliases", List.of())), loaded)));
        Map<String, Map<String, Object>> permissions =
                (Map<String, Map<String, Object>>) description.getOrDefault("permissions", Map.of());
        permissions.forEach((name, permission) -> server.getPluginManager().addPermission(name,
                String.valueOf(permission == null ? "op" : permission.getOrDefault("default", "op"))));
        return loaded;
    }

    public Server server() {
        return server;
    }

    public JavaPlugin plugin() {
        return plugin;
    }

    /** Disables the plug-in, as the server does when it stops. */
    public void stop() {
        disable();
        server.print("Server stopped");
    }

    private void disable() {
        plugin.setEnabled(false);
        server.getScheduler().cancelTasks(plugin);
        server.getPluginManager().disablePlugin(plugin);
    }

    /** Runs one console line. */
    public void handle(String line) {
        // Trailing spaces stay: "tab /brooms " completes an empty word.
        line = line.stripLeading();
        if (line.isBlank() || line.startsWith("#")) {
            return;
        }
        server.print("> " + line);
        String[] words = line.split("\\s+");
        try {
            if (line.startsWith("@")) {
                player(words[0].substring(1), line.substring(words[0].length()).stripLeading());
                return;
            }
            switch (words[0]) {
                case "op" -> server.setOp(words[1]);
                case "reload" -> {
                    disable();
                    enable();
                }
                case "wait" -> {
                    for (int i = Integer.parseInt(words[1]); i > 0; i--) {
                        server.tick();
                    }
                }
                case "spawn" -> spawn(words);
                default -> server.dispatchCommand(server.getConsoleSender(), line.startsWith("/") ? line.substring(1) : line);
            }
        } catch (RuntimeException e) {
            server.print("can't run '" + line + "': " + e);
        }
    }

    private void spawn(String[] words) {
        if (!words[1].equalsIgnoreCase("skeleton")) {
            server.print("only skeletons spawn naturally here");
            return;
        }
        World world = server.getWorld("world");
        Skeleton skeleton = world.spawn(new Location(world, Double.parseDouble(words[2]), Double.parseDouble(words[3]),
                Double.parseDouble(words[4])), Skeleton.class, null, CreatureSpawnEvent.SpawnReason.NATURAL);
        server.print(skeleton.isValid() ? "spawned skeleton #" + skeleton.getEntityId() : "the spawn was cancelled");
    }

    private void player(String name, String action) {
        Player player = server.getPlayerExact(name);
        String[] words = action.split("\\s+");
        if (words[0].equals("leave")) {
            if (player == null) {
                server.print(name + " is not online");
            } else {
                server.disconnect(player);
            }
            return;
        }
        if (player == null) {
            player = server.connect(name);
        }
        if (action.startsWith("/")) {
            server.dispatchCommand(player, action.substring(1));
            return;
        }
        switch (words[0]) {
            case "register" -> player.registerChannel(words[1]);
            case "tab" -> say(player, "tab: " + String.join(", ",
                    server.tabComplete(player, action.substring(action.indexOf('/') + 1))));
            case "look" -> look(player);
            case "goto" -> goTo(player, words);
            case "sprint" -> sprint(player, words[1].equals("on"));
            case "slot" -> player.getInventory().setHeldItemSlot(Integer.parseInt(words[1]));
            case "use" -> {
                ItemStack held = player.getInventory().getItemInMainHand();
                server.getPluginManager().callEvent(new PlayerInteractEvent(player, Action.RIGHT_CLICK_AIR,
                        held.isEmpty() ? null : held, EquipmentSlot.HAND));
            }
            case "click" -> click(player, target(player, words[1]));
            case "attack" -> attack(player, target(player, words[1]));
            default -> say(player, "unknown action: " + action);
        }
    }

    private void say(Player player, String text) {
        server.print("[" + player.getName() + "] " + text);
    }

    private void goTo(Player player, String[] words) {
        Location from = player.getLocation();
        Location to = new Location(player.getWorld(), Double.parseDouble(words[1]), Double.parseDouble(words[2]),
                Double.parseDouble(words[3]), words.length > 5 ? Float.parseFloat(words[4]) : from.getYaw(),
                words.length > 5 ? Float.parseFloat(words[5]) : from.getPitch());
        player.moveTo(to);
        double drop = from.getY() - to.getY();
        boolean landed = player.getWorld().typeAt(to.getBlockX(), to.getBlockY() - 1, to.getBlockZ()).isSolid();
        if (drop > 3 && landed && !player.isFlying()) {
            player.setFallDistance((float) drop);
            server.damage(player, EntityDamageEvent.DamageCause.FALL, drop - 3, null);
            player.setFallDistance(0f);
        }
    }

    private void sprint(Player player, boolean on) {
        if (on && player.getFoodLevel() <= Player.SPRINT_FOOD) {
            say(player, "can't sprint: food " + player.getFoodLevel());
            return;
        }
        player.setSprinting(on);
    }

    /** The entity with this id within reach of the player, or null after saying why not. */
    private Entity target(Player player, String id) {
        Entity entity = player.getWorld().entity(Integer.parseInt(id.replace("#", "")));
        if (entity == null || !entity.isValid()) {
            say(player, "no entity #" + id);
            return null;
        }
        if (entity.getLocation().distance(player.getLocation()) > REACH) {
            say(player, "#" + id + " is out of reach");
            return null;
        }
        return entity;
    }

    private void click(Player player, Entity entity) {
        if (entity == null) {
            return;
        }
        PlayerInteractEntityEvent event = new PlayerInteractEntityEvent(player, entity, EquipmentSlot.HAND);
        server.getPluginManager().callEvent(event);
        if (!event.isCancelled() && entity instanceof ArmorStand stand) {
            server.getPluginManager().callEvent(new PlayerArmorStandManipulateEvent(player, stand, EquipmentSlot.HAND));
        }
    }

    private void attack(Player player, Entity entity) {
        if (entity == null) {
            return;
        }
        PrePlayerAttackEntityEvent event = new PrePlayerAttackEntityEvent(player, entity);
        server.getPluginManager().callEvent(event);
        if (!event.isCancelled()) {
            boolean sword = player.getInventory().getItemInMainHand().getType() == Material.WOODEN_SWORD;
            server.damage(entity, EntityDamageEvent.DamageCause.ENTITY_ATTACK, sword ? 4 : 1, player);
        }
    }

    private void look(Player player) {
        Location at = player.getLocation();
        say(player, String.format(Locale.ROOT, "at %.2f %.2f %.2f in %s, yaw %.0f pitch %.0f", at.getX(), at.getY(),
                at.getZ(), at.getWorld().getName(), at.getYaw(), at.getPitch()));
        say(player, String.format(Locale.ROOT, "%s, health %.1f/%.1f, food %d, level %d, xp %.2f%s%s",
                player.getGameMode().name().toLowerCase(Locale.ROOT), player.getHealth(), player.maxHealth(),
                player.getFoodLevel(), player.getLevel(), player.getExp(), player.isSprinting() ? ", sprinting" : "",
                player.getGameMode() == GameMode.SPECTATOR && player.getSpectatorTarget() != null
                        ? ", watching #" + player.getSpectatorTarget().getEntityId() : ""));
        List<String> hotbar = new ArrayList<>();
        for (int slot = 0; slot < 9; slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            String held = slot == player.getInventory().getHeldItemSlot() ? "*" : "";
            hotbar.add(slot + held + " " + (stack == null || stack.isEmpty() ? "-" : describe(stack)));
        }
        say(player, "hotbar: " + String.join(", ", hotbar));
        List<String> effects = new ArrayList<>();
        for (PotionEffect effect : player.getActivePotionEffects()) {
            effects.add(effect.getType().getKey().getKey() + " " + (effect.getAmplifier() + 1) + " for "
                    + effect.getDuration() / 20 + "s");
        }
        if (!effects.isEmpty()) {
            say(player, "effects: " + String.join(", ", effects));
        }
        Objective sidebar = player.getScoreboard().getObjective(DisplaySlot.SIDEBAR);
        if (sidebar != null) {
            say(player, "sidebar: " + plain(sidebar.displayName()));
            for (Score score : sidebar.getScores()) {
                say(player, "  " + (score.customName() == null ? score.getEntry() : plain(score.customName())));
            }
        }
        List<Entity> near = new ArrayList<>();
        int displays = 0;
        for (Entity entity : player.getWorld().getEntities()) {
            if (entity == player || entity.getLocation().distance(at) > NEAR) {
                continue;
            }
            if (entity instanceof ItemDisplay) {
                displays++;
            } else {
                near.add(entity);
            }
        }
        near.sort(Comparator.comparingDouble(entity -> entity.getLocation().distanceSquared(at)));
        for (Entity entity : near) {
            say(player, "near: " + describe(entity, at));
        }
        if (displays > 0) {
            say(player, "near: " + displays + " item displays");
        }
    }

    private static String describe(Entity entity, Location from) {
        Location at = entity.getLocation();
        String kind = entity.getClass().getSimpleName().toLowerCase(Locale.ROOT);
        String label = entity instanceof TextDisplay text ? " \"" + plain(text.text()) + "\""
                : entity instanceof Player || entity.customName() != null ? " " + entity.getName() : "";
        String hidden = entity instanceof LivingEntity living && living.isInvisible() ? " (invisible)" : "";
        return String.format(Locale.ROOT, "#%d %s%s%s at %.1f %.1f %.1f, %.1f away", entity.getEntityId(), kind,
                label, hidden, at.getX(), at.getY(), at.getZ(), at.distance(from));
    }

    private static String describe(ItemStack stack) {
        String name = stack.hasItemMeta() && stack.getItemMeta().itemName() != null
                ? plain(stack.getItemMeta().itemName()) : stack.getType().name().toLowerCase(Locale.ROOT);
        return name + (stack.getAmount() > 1 ? " x" + stack.getAmount() : "");
    }

    private static String plain(Component component) {
        return component == null ? "" : PlainTextComponentSerializer.plainText().serialize(component);
    }
}
