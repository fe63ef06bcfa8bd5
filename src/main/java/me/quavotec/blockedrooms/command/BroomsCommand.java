/*
 * Parses and runs every /brooms subcommand and offers its tab completions. onCommand lowercases
 * the first word, maps aliases, and sends it to a handler; any other first word is taken as a
 * setting for the arena the sender is editing, or as an arena name followed by an action. The
 * editing map, keyed by lowercased sender name, holds each builder's current arena: create, edit
 * and every setting change record it, save removes that sender's entry, and delete removes every
 * entry for the arena. Setting handlers return true only when they changed the arena, and
 * setting() saves it only then. Settings other than info are refused while the arena is enabled,
 * so edit must come before them and save makes the arena playable again.
 */
package me.quavotec.blockedrooms.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import me.quavotec.blockedrooms.BlockedRooms;
import me.quavotec.blockedrooms.Messages;
import me.quavotec.blockedrooms.arena.Arena;
import me.quavotec.blockedrooms.arena.BlockPos;
import me.quavotec.blockedrooms.game.Game;
import me.quavotec.blockedrooms.game.GameState;
import me.quavotec.blockedrooms.game.JoinResult;
import me.quavotec.blockedrooms.game.QuitReason;
import me.quavotec.blockedrooms.game.ShopItem;
import me.quavotec.blockedrooms.game.ShopItems;
import me.quavotec.blockedrooms.maze.MazeGeometry;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;

/** Handles /brooms. An arena builder runs 'create', then edits that arena with the settings
    (with or without the arena name in front), then ends with 'save'. Coordinates are typed, or ~ for
    the sender's own position. */
public final class BroomsCommand implements TabExecutor {

    /** Permission needed to join a game. */
    private static final String PLAY_PERMISSION = "brooms.play";

    /**
     * Arena names are 1 to 32 letters, digits, underscores or hyphens; create also rejects names
     * that collide with command words.
     */
    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9_-]{1,32}");

    /**
     * Top-level command words, used both for tab completion and to reject arena names such as
     * "list" or "join".
     */
    private static final List<String> TOP =
            List.of("help", "create", "delete", "edit", "save", "list", "join", "quit", "proxy", "give");
    /**
     * Words that act on one arena; they may follow an arena name or stand alone for the arena the
     * sender is editing.
     */
    private static final List<String> SETTINGS =
            List.of("setpos", "floorwidth", "wallheight", "clonemaze", "minplayers",
                    "maxplayers", "setlobby", "preview", "info");

    /** Alternative words that are treated as another command word. */
    private static final Map<String, String> ALIASES = Map.of("leave", "quit");

    private final BlockedRooms plugin;
    private final Messages messages;

    /** Which arena each player is currently building, so the shorthand lines skip repeating the name. */
    private final Map<String, String> editing = new HashMap<>();

    /**
     * Takes the message sender from the plugin once, so all replies go through the same Messages
     * instance.
     */
    public BroomsCommand(BlockedRooms plugin) {
        this.plugin = plugin;
        this.messages = plugin.messages();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // A bare /brooms shows the help page, which lists admin lines only to holders of
        // brooms.admin.
        if (args.length == 0) {
            help(sender);
            return true;
        }
        // Lowercased and alias-mapped, so "/brooms LEAVE" reaches the "quit" case.
        String first = word(args[0]);
        // Admin cases check permission first and then argument count, so a sender without
        // permission gets no-permission rather than a usage hint.
        switch (first) {
            case "help" -> help(sender);
            case "create" -> {
                if (admin(sender) && usage(sender, args.length >= 2, "/brooms create <arena>")) {
                    create(sender, args[1]);
                }
            }
            case "delete" -> {
                if (admin(sender) && usage(sender, args.length >= 2, "/brooms delete <arena>")) {
                    delete(sender, args[1]);
                }
            }
            case "edit" -> {
                if (admin(sender) && usage(sender, args.length >= 2, "/brooms edit <arena>")) {
                    edit(sender, args[1]);
                }
            }
            case "save" -> {
                if (admin(sender) && usage(sender, args.length >= 2, "/brooms save <arena>")) {
                    save(sender, args[1]);
                }
            }
            case "list" -> list(sender);
            // Join may omit the arena; a null name makes join pick the only open arena.
            case "join" -> join(sender, args.length >= 2 ? args[1] : null);
            case "quit" -> quit(sender);
            case "proxy" -> {
                if (admin(sender) && usage(sender, args.length >= 3,
                        "/brooms proxy <arena> <enable|disable>")) {
                    proxy(sender, args[1], word(args[2]));
                }
            }
            case "give" -> {
                if (admin(sender) && usage(sender, args.length >= 2,
                        "/brooms give <item> [player]")) {
                    give(sender, word(args[1]), args.length >= 3 ? args[2] : null);
                }
            }
            default -> {
                // A setting word given first, such as "/brooms floorwidth 3", applies to the arena
                // stored for this sender in the editing map.
                if (SETTINGS.contains(first)) {
                    // "/brooms setpos ..." - the arena the sender is editing
                    if (admin(sender)) {
                        // A sender who has not created or edited an arena has no entry, so the
                        // lookup yields null and gets no-edit-arena.
                        Arena arena = plugin.arenas().get(editing.get(key(sender)));
                        if (arena == null) {
                            messages.send(sender, "no-edit-arena");
                        } else {
                            setting(sender, arena, args, 0);
                        }
                    }
                } else {
                    // "/brooms <arena> ..." - shorthand keyed by arena name, may start editing it
                    Arena arena = plugin.arenas().get(args[0]);
                    if (arena == null) {
                        messages.send(sender, "unknown-command");
                        return true;
                    }
                    // With only an arena name, admins see its info and everyone else joins it; for
                    // example "/brooms myarena" from a player without brooms.admin is handled as a
                    // join.
                    String action = args.length >= 2 ? word(args[1])
                            : sender.hasPermission("brooms.admin") ? "info" : "join";
                    if (action.equals("join")) {
                        join(sender, arena.name());
                    } else if (action.equals("quit")) {
                        quit(sender);
                    } else if (SETTINGS.contains(action)) {
                        if (admin(sender)) {
                            // Passing -1 when no action word was typed makes setting() show info;
                            // otherwise index 1 holds the setting word and its values follow.
                            setting(sender, arena, args, args.length >= 2 ? 1 : -1);
                        }
                    } else {
                        messages.send(sender, "unknown-command");
                    }
                }
            }
        }
        // Always true, so Bukkit never prints the command's usage line; each branch sends its own
        // message instead.
        return true;
    }

    /** '/brooms create': starts an empty arena and puts its maker into edit mode for it. */
    private void create(CommandSender sender, String name) {
        // Names such as "setpos" or "leave" are refused because "/brooms setpos ..." would then be
        // read as a setting, not as the arena.
        if (!NAME.matcher(name).matches() || isCommandWord(name)) {
            messages.send(sender, "invalid-name", Messages.ph("arena", name));
            return;
        }
        if (plugin.arenas().get(name) != null) {
            messages.send(sender, "arena-exists", Messages.ph("arena", name));
            return;
        }
        // The new arena is put straight into this sender's editing slot, so the following settings
        // can leave out its name.
        Arena arena = plugin.arenas().create(name);
        editing.put(key(sender), arena.name());
        messages.send(sender, "arena-created", Messages.ph("arena", arena.name()));
    }

    /** '/brooms delete': removes an arena that has no players. */
    private void delete(CommandSender sender, String name) {
        Arena arena = arena(sender, name);
        if (arena == null) {
            return;
        }
        // An arena with anyone in its lobby or game is left alone; the builder must wait until it
        // is empty.
        if (arena.game().playerCount() > 0) {
            messages.send(sender, "arena-busy", Messages.ph("arena", arena.name()));
            return;
        }
        // Stopping the game before deleting lets it finish its own cleanup for an arena that has
        // no players.
        arena.game().stop(QuitReason.COMMAND);
        // turn proxy mode off if it points at this arena
        if (plugin.proxy().isProxyArena(arena)) {
            plugin.proxy().setArena(null);
        }
        plugin.arenas().delete(arena);
        // Every builder who had this arena as their editing target loses it, matched without
        // regard to case, so shorthand settings cannot reach a deleted arena.
        editing.values().removeIf(arena.name()::equalsIgnoreCase);
        messages.send(sender, "arena-deleted", Messages.ph("arena", arena.name()));
    }

    /** '/brooms edit': the arena is disabled while it is being edited. */
    private void edit(CommandSender sender, String name) {
        Arena arena = arena(sender, name);
        if (arena == null) {
            return;
        }
        // A disabled arena is already in edit mode; this sender only takes it as their editing
        // target, with no stop or save.
        if (!arena.enabled()) {
            editing.put(key(sender), arena.name());
            messages.send(sender, "already-editing", Messages.ph("arena", arena.name()));
            return;
        }
        if (arena.game().playerCount() > 0) {
            messages.send(sender, "arena-busy", Messages.ph("arena", arena.name()));
            return;
        }
        // The game is stopped, then the arena is disabled and saved, so it stays in edit mode and
        // cannot be joined until save runs.
        arena.game().stop(QuitReason.COMMAND);
        arena.setEnabled(false);
        plugin.arenas().save(arena);
        editing.put(key(sender), arena.name());
        messages.send(sender, "edit-started", Messages.ph("arena", arena.name()));
    }

    /** '/brooms save': checks for missing settings; only then it's playable. */
    private void save(CommandSender sender, String name) {
        Arena arena = arena(sender, name);
        if (arena == null) {
            return;
        }
        // missing() lists the settings still unset; while any remain, the arena stays disabled and
        // the list is shown joined by commas.
        List<String> missing = arena.missing();
        if (!missing.isEmpty()) {
            messages.send(sender, "save-missing", Messages.ph("arena", arena.name()),
                    Messages.ph("missing", String.join(", ", missing)));
            return;
        }
        // Enabling and saving together makes the arena playable; only this sender's editing entry
        // is cleared, others keep theirs.
        arena.setEnabled(true);
        plugin.arenas().save(arena);
        editing.remove(key(sender));
        messages.send(sender, "saved", Messages.ph("arena", arena.name()));
    }

    /** '/brooms list': every arena with its state and player count. */
    private void list(CommandSender sender) {
        // all() is read twice, once for the empty check and once to list; each entry shows state,
        // current players and the maximum.
        if (plugin.arenas().all().isEmpty()) {
            messages.send(sender, "list-empty");
            return;
        }
        messages.send(sender, "list-header");
        for (Arena arena : plugin.arenas().all()) {
            messages.send(sender, "list-entry",
                    Messages.ph("arena", arena.name()),
                    Messages.ph("state", stateName(arena)),
                    Messages.ph("players", arena.game().playerCount()),
                    Messages.ph("max", arena.maxPlayers()));
        }
    }

    /** '/brooms proxy': points proxy mode at an arena, or turns it off. */
    private void proxy(CommandSender sender, String name, String mode) {
        // The arena name that proxy mode currently points at; compared without regard to case
        // below.
        String current = plugin.proxy().arenaName();
        if (mode.equals("disable") || mode.equals("off")) {
            // Disable only works when named at the arena proxy mode is on, so "/brooms proxy other
            // disable" changes nothing while another arena holds it.
            if (!name.equalsIgnoreCase(current)) {
                messages.send(sender, "proxy-not-on", Messages.ph("arena", name));
                return;
            }
            plugin.proxy().setArena(null);
            messages.send(sender, "proxy-disabled");
        } else if (mode.equals("enable") || mode.equals("on")) {
            Arena arena = arena(sender, name);
            if (arena == null) {
                return;
            }
            // Proxy mode points at one arena at a time; enabling a second one is refused until the
            // first is disabled, while re-enabling the same arena is allowed.
            if (!current.isEmpty() && !current.equalsIgnoreCase(arena.name())) {
                messages.send(sender, "proxy-taken", Messages.ph("other", current));
                return;
            }
            plugin.proxy().setArena(arena);
            messages.send(sender, "proxy-enabled", Messages.ph("arena", arena.name()));
        } else {
            messages.send(sender, "usage", Messages.ph("usage", "/brooms proxy <arena> <enable|disable>"));
        }
    }

    private void give(CommandSender sender, String id, String playerName) {
        ShopItem item = null;
        // The id is already lowercased by word(), and the loop keeps the last item whose id equals
        // it exactly.
        for (ShopItem candidate : ShopItem.values()) {
            if (candidate.id().equals(id)) item = candidate;
        }
        if (item == null) {
            messages.send(sender, "usage", Messages.ph("usage",
                    "/brooms give <" + String.join("|", itemIds()) + "> [player]"));
            return;
        }
        // A named player must be online with that exact name; without a name, a player sender
        // gives to themselves and any other sender has no target.
        Player target = playerName != null
                ? Bukkit.getPlayerExact(playerName)
                : sender instanceof Player self ? self : null;
        if (target == null) {
            // A missing name from a non-player sends player-only, while an unknown or offline name
            // sends the usage line.
            messages.send(sender, playerName == null ? "player-only" : "usage",
                    Messages.ph("usage", "/brooms give <item> <online player>"));
            return;
        }
        // The item goes only into the hotbar; when giveToHotbar reports failure the sender is told
        // the hotbar is full and nothing more is sent.
        if (!ShopItems.giveToHotbar(target, plugin.shopItems().create(item))) {
            messages.send(sender, "item-hotbar-full", Messages.ph("player", target.getName()));
            return;
        }
        messages.send(sender, "item-given", Messages.ph("name", plugin.shopItems().name(item)),
                Messages.ph("player", target.getName()));
    }

    private static List<String> itemIds() {
        // The ids of all shop items in enum order, used in the give usage hint and in tab
        // completion.
        return Arrays.stream(ShopItem.values()).map(ShopItem::id).toList();
    }

    /** '/brooms join [arena]': a player joins an arena's lobby; without a name, the only open arena. */
    private void join(CommandSender sender, String name) {
        if (!(sender instanceof Player player)) {
            messages.send(sender, "player-only");
            return;
        }
        if (!player.hasPermission(PLAY_PERMISSION)) {
            messages.send(sender, "no-permission");
            return;
        }
        // A typed name that is unknown already got unknown-arena from arena(); with no name, a
        // null result means zero or several open arenas, and only then is the usage line sent.
        Arena arena = name != null ? arena(sender, name) : onlyOpenArena();
        if (arena == null) {
            if (name == null) {
                messages.send(sender, "usage", Messages.ph("usage", "/brooms join <arena>"));
            }
            return;
        }
        // The game decides whether the join succeeds; only the refusal results get a reply here,
        // every other result sends nothing.
        JoinResult result = arena.game().join(player);
        switch (result) {
            case DISABLED -> messages.send(sender, "join-disabled", Messages.ph("arena", arena.name()));
            case RUNNING -> messages.send(sender, "join-running", Messages.ph("arena", arena.name()));
            case FULL -> messages.send(sender, "join-full", Messages.ph("arena", arena.name()));
            case ALREADY_PLAYING -> messages.send(sender, "already-playing");
            default -> { }
        }
    }

    /** The lone open arena, for '/brooms join' with no name; {@code null} when there is more than one
    or none. */
    private Arena onlyOpenArena() {
        // Stops at the second enabled arena, so two or more open arenas give null just like none
        // does.
        Arena only = null;
        for (Arena arena : plugin.arenas().all()) {
            if (arena.enabled()) {
                if (only != null) {
                    return null;
                }
                only = arena;
            }
        }
        return only;
    }

    private void quit(CommandSender sender) {
        if (!(sender instanceof Player player)) {
            messages.send(sender, "player-only");
            return;
        }
        // arenaOf finds the arena that holds this player, whether in its lobby or game; a player
        // in none gets not-playing.
        Arena arena = plugin.arenas().arenaOf(player);
        if (arena == null) {
            messages.send(sender, "not-playing");
            return;
        }
        arena.game().quit(player, QuitReason.COMMAND);
    }

    /** Runs the setting at index {@code at} of the arguments; with {@code at} < 0 the arena's info
        is shown. Saves the arena when the setting changed it. */
    private void setting(CommandSender sender, Arena arena, String[] args, int at) {
        // A negative index means no setting word was typed, so the arena's info is shown and rest
        // stays empty.
        String setting = at < 0 ? "info" : word(args[at]);
        // rest holds only the values after the setting word; for "myarena floorwidth 3" with at =
        // 1 it is ["3"].
        String[] rest = at < 0 ? new String[0] : Arrays.copyOfRange(args, at + 1, args.length);
        if (setting.equals("info")) {
            info(sender, arena);
            return;
        }
        // Info works on any arena, but changes need edit mode, so an enabled arena rejects every
        // other setting here.
        if (arena.enabled()) {
            messages.send(sender, "not-editing", Messages.ph("arena", arena.name()));
            return;
        }
        // Changing an arena makes it this sender's editing target, so "/brooms myarena setpos ..."
        // followed by "/brooms floorwidth 3" affects the same arena.
        editing.put(key(sender), arena.name());
        boolean changed = switch (setting) {
            case "setpos" -> setPos(sender, arena, rest);
            case "floorwidth" -> floorWidth(sender, arena, rest);
            case "wallheight" -> wallHeight(sender, arena, rest);
            case "clonemaze" -> cloneMaze(sender, arena, rest);
            case "minplayers" -> minPlayers(sender, arena, rest);
            case "maxplayers" -> maxPlayers(sender, arena, rest);
            case "setlobby" -> setLobby(sender, arena, rest);
            case "preview" -> preview(sender, arena);
            default -> false;
        };
        // Handlers return false on bad input and for preview, so the arena file is rewritten only
        // after a real change.
        if (changed) {
            plugin.arenas().save(arena);
        }
    }

    /** setpos x1 y1 z1 x2 y2 z2, or the single-point form 'pos1|pos2 [x y z]'. */
    private boolean setPos(CommandSender sender, Arena arena, String[] args) {
        String usage = "/brooms " + arena.name()
                + " setpos <x1> <y1> <z1> <x2> <y2> <z2>  or  setpos <pos1|pos2> [x y z]";
        // Copied into a mutable list because takeWorld may remove a trailing world name.
        List<String> values = new ArrayList<>(Arrays.asList(args));
        // A trailing world name is taken off first, so "setpos 0 64 0 20 64 20 world_nether"
        // leaves six numbers; a console sender without a world name gets the usage line with
        // "[world]".
        World world = takeWorld(sender, values);
        if (world == null) {
            messages.send(sender, "usage", Messages.ph("usage", usage + " [world]"));
            return false;
        }
        // The sender's position is used for "~" coordinates and for the bare pos1/pos2 form;
        // console senders have none.
        Location here = sender instanceof Player player ? player.getLocation() : null;
        try {
            // Six values set both corners at once; blockPos floors each one, so "3.7" becomes
            // block 3.
            if (values.size() == 6) {
                BlockPos min = blockPos(values.subList(0, 3), here);
                BlockPos max = blockPos(values.subList(3, 6), here);
                arena.setArea(world.getName(), min, max);
            } else if (!values.isEmpty() && (word(values.getFirst()).equals("pos1") || word(values.getFirst()).equals("pos2"))
                    && (values.size() == 1 || values.size() == 4)) {
                // pos1 sets corner 1 and pos2 corner 2; the single-point form takes either no
                // values or exactly three.
                int which = word(values.getFirst()).equals("pos1") ? 1 : 2;
                BlockPos point;
                if (values.size() == 4) {
                    point = blockPos(values.subList(1, 4), here);
                } else if (here != null) {
                    // Without coordinates the corner is the block the player stands in, for
                    // example x=10.8 gives block 10.
                    point = new BlockPos(here.getBlockX(), here.getBlockY(), here.getBlockZ());
                } else {
                    messages.send(sender, "player-only");
                    return false;
                }
                arena.setPos(which, world.getName(), point);
                // With only one corner set there is no geometry yet, so the reply asks for the
                // other corner and returns true so the partial area is still saved.
                if (arena.geometry() == null) {
                    messages.sendRaw(sender, "<green>Corner <which> of <white><arena></white>'s maze area: <pos>. Now set the other one.",
                            Messages.ph("which", which), Messages.ph("arena", arena.name()),
                            Messages.ph("pos", point.toString()));
                    return true;
                }
            } else {
                messages.send(sender, "usage", Messages.ph("usage", usage));
                return false;
            }
        } catch (NumberFormatException e) {
            // coordinate() puts the bad token in the exception message, so the reply names the
            // value that failed, such as "abc" or a "~" typed by the console.
            messages.send(sender, "invalid-number", Messages.ph("value", e.getMessage()));
            return false;
        }
        // Once both corners are known the reply shows the area in blocks, in cells and the floor
        // height, then warns if fewer than two cells fit on a side.
        MazeGeometry geometry = arena.geometry();
        messages.send(sender, "setpos-done", Messages.ph("arena", arena.name()),
                Messages.ph("size", geometry.sizeX() + " x " + geometry.sizeZ()),
                Messages.ph("cells", geometry.cellsX() + " x " + geometry.cellsZ()),
                Messages.ph("y", geometry.floorY()));
        warnIfSmall(sender, geometry);
        return true;
    }

    private boolean floorWidth(CommandSender sender, Arena arena, String[] args) {
        // Width must be 1 to 15; anything else, or a non-number, gets invalid-number and the usage
        // line.
        Integer width = number(sender, args, 0, 1, 15, "/brooms " + arena.name() + " floorwidth <1-15>");
        if (width == null) {
            return false;
        }
        arena.setFloorWidth(width);
        MazeGeometry geometry = arena.geometry();
        messages.send(sender, "floorwidth-done", Messages.ph("arena", arena.name()),
                Messages.ph("value", width),
                Messages.ph("cells", geometry == null ? "?" : geometry.cellsX() + " x " + geometry.cellsZ()));
        // Without a maze area there are no cells yet, so the reply shows "?" and no size warning
        // is given.
        if (geometry != null) {
            warnIfSmall(sender, geometry);
        }
        return true;
    }

    private boolean wallHeight(CommandSender sender, Arena arena, String[] args) {
        String usage = "/brooms " + arena.name() + " wallheight <2-64> [closed|open]";
        // Height must be 2 to 64; an optional closed or open word after it sets the roof.
        Integer height = number(sender, args, 0, 2, 64, usage);
        if (height == null) {
            return false;
        }
        // The optional second word sets whether the maze has a roof.
        if (args.length >= 2) {
            String top = word(args[1]);
            if (top.equals("closed") || top.equals("open")) {
                arena.setClosed(top.equals("closed"));
            } else {
                messages.send(sender, "usage", Messages.ph("usage", usage));
                return false;
            }
        }
        // The height is stored only after the roof word was checked, so a bad second word leaves
        // both settings unchanged.
        arena.setWallHeight(height);
        messages.send(sender, "wallheight-done", Messages.ph("arena", arena.name()),
                Messages.ph("value", height), Messages.ph("roof", arena.closed() ? "closed" : "open"));
        return true;
    }

    // clonemaze <up|down> <gap> - where the second maze goes, as a vertical gap of empty blocks
    // above or below the first one.
    private boolean cloneMaze(CommandSender sender, Arena arena, String[] args) {
        String usage = "/brooms " + arena.name() + " clonemaze <up|down> <0-64>";
        // The direction is checked before the gap, so a missing or wrong direction gets the usage
        // line without the number check.
        String direction = args.length >= 1 ? word(args[0]) : "";
        if (!direction.equals("up") && !direction.equals("down")) {
            messages.send(sender, "usage", Messages.ph("usage", usage));
            return false;
        }
        // The gap is the second value, 0 to 64 empty blocks; "clonemaze up 4" puts 4 empty blocks
        // between the two mazes.
        Integer gap = number(sender, args, 1, 0, 64, usage);
        if (gap == null) {
            return false;
        }
        // true means above the first maze; the reply then gives the clone's floor height, or "?"
        // while no area is set.
        arena.setClone(direction.equals("up"), gap);
        messages.send(sender, "clonemaze-done", Messages.ph("arena", arena.name()),
                Messages.ph("gap", gap), Messages.ph("direction", arena.cloneUp() ? "above" : "below"),
                Messages.ph("y", cloneFloor(arena)));
        return true;
    }

    /** The clone maze's floor level as text, or "?" when it is not known yet. */
    private static String cloneFloor(Arena arena) {
        MazeGeometry clone = arena.cloneGeometry();
        return clone == null ? "?" : String.valueOf(clone.floorY());
    }

    private boolean minPlayers(CommandSender sender, Arena arena, String[] args) {
        // 1 to 100, and never above the current maximum; with max 8, "minplayers 10" is refused
        // with min-over-max.
        Integer min = number(sender, args, 0, 1, 100, "/brooms " + arena.name() + " minplayers <number>");
        if (min == null) {
            return false;
        }
        if (min > arena.maxPlayers()) {
            messages.send(sender, "min-over-max", Messages.ph("min", min), Messages.ph("max", arena.maxPlayers()));
            return false;
        }
        arena.setMinPlayers(min);
        messages.send(sender, "minplayers-done", Messages.ph("arena", arena.name()), Messages.ph("value", min));
        return true;
    }

    private boolean maxPlayers(CommandSender sender, Arena arena, String[] args) {
        Integer max = number(sender, args, 0, 1, 100, "/brooms " + arena.name() + " maxplayers <number>");
        if (max == null) {
            return false;
        }
        // The new maximum may not drop below the current minimum; with min 2, "maxplayers 1" is
        // refused.
        if (max < arena.minPlayers()) {
            messages.send(sender, "min-over-max", Messages.ph("min", arena.minPlayers()), Messages.ph("max", max));
            return false;
        }
        arena.setMaxPlayers(max);
        messages.send(sender, "maxplayers-done", Messages.ph("arena", arena.name()), Messages.ph("value", max));
        return true;
    }

    /** setlobby [x y z [yaw pitch]] - plain 'setlobby' records the builder's position and facing.
        Coordinates may be relative ("~", "~2"). */
    private boolean setLobby(CommandSender sender, Arena arena, String[] args) {
        String usage = "/brooms " + arena.name() + " setlobby [x y z [yaw pitch]]";
        List<String> values = new ArrayList<>(Arrays.asList(args));
        World world = takeWorld(sender, values);
        Location here = sender instanceof Player player ? player.getLocation() : null;
        Location lobby;
        try {
            // With no values the lobby is a copy of the player's exact location, including where
            // they are looking; the console must give coordinates.
            if (values.isEmpty()) {
                if (here == null) {
                    messages.send(sender, "player-only");
                    return false;
                }
                // Cloned so the stored lobby does not change when the player's own Location object
                // does.
                lobby = here.clone();
            } else {
                // Coordinates need a world, from a trailing world name or the player's own, and
                // take either three values or five with yaw and pitch.
                if (world == null || (values.size() != 3 && values.size() != 5)) {
                    messages.send(sender, "usage", Messages.ph("usage", usage));
                    return false;
                }
                // x and z are moved to block centers but y is not, so "setlobby 10 64 -3" gives
                // 10.5, 64.0, -2.5; "~" values count from the player's exact position.
                double x = coordinate(values.get(0), here == null ? null : here.getX(), true);
                double y = coordinate(values.get(1), here == null ? null : here.getY(), false);
                double z = coordinate(values.get(2), here == null ? null : here.getZ(), true);
                float yaw = 0;
                float pitch = 0;
                // Five values set the facing too; with three, a player keeps their current facing
                // and the console gets yaw and pitch 0.
                if (values.size() == 5) {
                    yaw = (float) coordinate(values.get(3), here == null ? null : (double) here.getYaw(), false);
                    pitch = (float) coordinate(values.get(4), here == null ? null : (double) here.getPitch(), false);
                } else if (here != null) {
                    yaw = here.getYaw();
                    pitch = here.getPitch();
                }
                // The world from takeWorld is used even when the coordinates are relative to a
                // player standing in another world.
                lobby = new Location(world, x, y, z, yaw, pitch);
            }
        } catch (NumberFormatException e) {
            messages.send(sender, "invalid-number", Messages.ph("value", e.getMessage()));
            return false;
        }
        arena.setLobby(lobby);
        messages.send(sender, "lobby-set", Messages.ph("arena", arena.name()),
                Messages.ph("x", format(lobby.getX())), Messages.ph("y", format(lobby.getY())),
                Messages.ph("z", format(lobby.getZ())), Messages.ph("world", lobby.getWorld().getName()));
        return true;
    }

    /** Builds both mazes in the arena's world to look at; the arena itself is not changed. */
    private boolean preview(CommandSender sender, Arena arena) {
        MazeGeometry geometry = arena.geometry();
        // A preview needs a set area, a loaded world and at least 2 x 2 cells, the same size that
        // warnIfSmall warns about.
        if (geometry == null || arena.world() == null || geometry.cellsX() < 2 || geometry.cellsZ() < 2) {
            messages.send(sender, "preview-no-area", Messages.ph("arena", arena.name()));
            return false;
        }
        // buildNow returns a wait in seconds; 0 means the build started and the callback runs when
        // it is done.
        int wait = arena.game().buildNow(() -> {
            // The reply is skipped for a player who went offline before the build finished; other
            // senders always get it.
            if (sender instanceof Player player && !player.isOnline()) {
                return; // the player left before the build finished
            }
            messages.send(sender, "preview-done", Messages.ph("arena", arena.name()));
        });
        if (wait > 0) {
            messages.send(sender, "preview-cooldown", Messages.ph("seconds", wait));
        } else {
            messages.send(sender, "preview-started", Messages.ph("arena", arena.name()));
        }
        // Always false: a preview only builds blocks and changes no setting, so setting() does not
        // save the arena.
        return false;
    }

    /** Shows all settings of an arena. */
    private void info(CommandSender sender, Arena arena) {
        // Reads every setting and prints one line each; unset area, lobby or clone floor show as
        // "not set" or "?" instead of failing.
        MazeGeometry geometry = arena.geometry();
        Location lobby = arena.lobby();
        messages.sendRaw(sender, "<gold>Arena <white><arena></white> <gray>(<state>)",
                Messages.ph("arena", arena.name()), Messages.ph("state", stateName(arena)));
        // The area line gives both corners, the world, the size in blocks and the size in cells.
        messages.sendRaw(sender, "<gray>Maze area: <white><area>",
                Messages.ph("area", geometry == null ? "not set"
                        : arena.pos1() + " to " + arena.pos2() + " in " + arena.worldName()
                        + " (" + geometry.sizeX() + " x " + geometry.sizeZ() + " blocks, "
                        + geometry.cellsX() + " x " + geometry.cellsZ() + " cells)"));
        messages.sendRaw(sender, "<gray>Hallways <white><width></white> wide, walls <white><height></white> high, top <white><top>",
                Messages.ph("width", arena.floorWidth()), Messages.ph("height", arena.wallHeight()),
                Messages.ph("top", arena.closed() ? "closed" : "open"));
        messages.sendRaw(sender, "<gray>Clone maze: <white><gap></white> blocks <direction> (floor at y=<y>)",
                Messages.ph("gap", arena.cloneGap()),
                Messages.ph("direction", arena.cloneUp() ? "above" : "below"),
                Messages.ph("y", cloneFloor(arena)));
        messages.sendRaw(sender, "<gray>Players: <white><min></white> to <white><max>",
                Messages.ph("min", arena.minPlayers()), Messages.ph("max", arena.maxPlayers()));
        messages.sendRaw(sender, "<gray>Lobby: <white><lobby>",
                Messages.ph("lobby", lobby == null ? "not set"
                        : format(lobby.getX()) + " " + format(lobby.getY()) + " " + format(lobby.getZ())
                        + " in " + lobby.getWorld().getName()));
        messages.sendRaw(sender, "<gray>Proxy mode: <white><proxy>",
                Messages.ph("proxy", plugin.proxy().isProxyArena(arena) ? "on" : "off"));
    }

    /** Warns when the maze is less than two cells in either direction. */
    private void warnIfSmall(CommandSender sender, MazeGeometry geometry) {
        // A maze under two cells on either side is reported together with the current hallway
        // width, as a wider hallway leaves fewer cells.
        if (geometry.cellsX() < 2 || geometry.cellsZ() < 2) {
            messages.send(sender, "setpos-small", Messages.ph("width", geometry.floorWidth()),
                    Messages.ph("cells", geometry.cellsX() + " x " + geometry.cellsZ()));
        }
    }

    private void help(CommandSender sender) {
        messages.sendRaw(sender, "<gold><bold>Blocked Rooms</bold> <gray>commands");
        messages.sendRaw(sender, "<yellow>/brooms join [arena]</yellow> <gray>- join a game's lobby");
        messages.sendRaw(sender, "<yellow>/brooms quit</yellow> <gray>- leave the lobby or game");
        messages.sendRaw(sender, "<yellow>/brooms list</yellow> <gray>- arenas");
        // Players without brooms.admin see only the join, quit and list lines.
        if (!sender.hasPermission("brooms.admin")) {
            return;
        }
        messages.sendRaw(sender, "<yellow>/brooms create|delete|edit|save <arena>");
        messages.sendRaw(sender, "<yellow>/brooms <arena> setpos <x1> <y1> <z1> <x2> <y2> <z2></yellow> <gray>- maze area (floor at the lower y); or setpos pos1|pos2 [x y z]");
        messages.sendRaw(sender, "<yellow>/brooms <arena> floorwidth <n></yellow> <gray>- hallway width (3)");
        messages.sendRaw(sender, "<yellow>/brooms <arena> wallheight <n> [closed|open]</yellow> <gray>- wall height (4) and roof");
        messages.sendRaw(sender, "<yellow>/brooms <arena> clonemaze <up|down> <n></yellow> <gray>- where the clone maze goes: n empty blocks above or below the maze (up 4)");
        messages.sendRaw(sender, "<yellow>/brooms <arena> minplayers|maxplayers <n>");
        messages.sendRaw(sender, "<yellow>/brooms <arena> setlobby [x y z]</yellow> <gray>- lobby (your spot if no coordinates)");
        messages.sendRaw(sender, "<yellow>/brooms <arena> preview</yellow> <gray>- build both mazes to look at them");
        messages.sendRaw(sender, "<yellow>/brooms <arena> info");
        messages.sendRaw(sender, "<yellow>/brooms proxy <arena> enable|disable");
        messages.sendRaw(sender, "<yellow>/brooms give <item> [player]</yellow> <gray>- a barrel item, for testing");
        messages.sendRaw(sender, "<gray>While editing an arena you can leave out its name: /brooms floorwidth 3");
    }

    // helpers -------------------------------------------------------------------------------------

    private boolean admin(CommandSender sender) {
        // Sends no-permission itself on failure, so callers only check the result.
        if (sender.hasPermission("brooms.admin")) {
            return true;
        }
        messages.send(sender, "no-permission");
        return false;
    }

    /**
     * Sends the usage line when the argument check fails and passes the result on, so it can be
     * chained after admin() with &&.
     */
    private boolean usage(CommandSender sender, boolean ok, String usage) {
        if (!ok) {
            messages.send(sender, "usage", Messages.ph("usage", usage));
        }
        return ok;
    }

    /**
     * Looks up the arena by name and sends unknown-arena when none exists, so callers just return
     * on null.
     */
    private Arena arena(CommandSender sender, String name) {
        Arena arena = plugin.arenas().get(name);
        if (arena == null) {
            messages.send(sender, "unknown-arena", Messages.ph("arena", name));
        }
        return arena;
    }

    /**
     * Parses args[index] as a whole number in the inclusive range min to max, or returns null
     * after sending the error.
     */
    private Integer number(CommandSender sender, String[] args, int index, int min, int max,
                           String usage) {
        // A missing value gets only the usage line, without invalid-number.
        if (args.length <= index) {
            messages.send(sender, "usage", Messages.ph("usage", usage));
            return null;
        }
        try {
            // Decimals and numbers outside the int range fail to parse, and like out-of-range
            // values they fall through to the error below.
            int value = Integer.parseInt(args[index]);
            if (value >= min && value <= max) {
                return value;
            }
        } catch (NumberFormatException ignored) {
        }
        // Both invalid-number, with the raw text, and the usage line are sent, for example "0" for
        // floorwidth 1-15.
        messages.send(sender, "invalid-number", Messages.ph("value", args[index]));
        messages.send(sender, "usage", Messages.ph("usage", usage));
        return null;
    }

    /** A trailing world name is removed from the arguments and used; otherwise the player's own
        world, or {@code null} for other senders. */
    private static World takeWorld(CommandSender sender, List<String> args) {
        // Only the last argument is checked against loaded world names and it is removed only when
        // it matches, so the numbers before it are left alone.
        if (!args.isEmpty()) {
            World named = Bukkit.getWorld(args.getLast());
            if (named != null) {
                args.removeLast();
                return named;
            }
        }
        // Without a trailing world name a player uses their own world and the console gets null,
        // which callers treat as a usage error.
        return sender instanceof Player player ? player.getWorld() : null;
    }

    /**
     * Relative values count from the sender's block position, not the exact one, and the result is
     * floored, so "~1" at block y 64 gives 65 and "-0.5" gives -1.
     */
    private static BlockPos blockPos(List<String> xyz, Location here) {
        return new BlockPos(
                (int) Math.floor(coordinate(xyz.get(0), here == null ? null : (double) here.getBlockX(), false)),
                (int) Math.floor(coordinate(xyz.get(1), here == null ? null : (double) here.getBlockY(), false)),
                (int) Math.floor(coordinate(xyz.get(2), here == null ? null : (double) here.getBlockZ(), false)));
    }

    /** A coordinate or "~"/"~n" relative to {@code here}. With {@code center}, whole numbers are
        moved to the block's center (+0.5). */
    private static double coordinate(String token, Double here, boolean center) {
        // "~" needs a position to count from; for the console it throws, which callers report as
        // invalid-number with the token.
        try {
            if (token.startsWith("~")) {
                if (here == null) {
                    throw new NumberFormatException(token);
                }
                // "~" alone is the position itself and "~n" adds n, so "~-2" at x 10.5 gives 8.5; a
                // bad number after ~ is reported with the whole token, like any other.
                return token.length() == 1 ? here : here + Double.parseDouble(token.substring(1));
            }
            double value = Double.parseDouble(token);
            // Only values typed without a decimal point are centered: "10" becomes 10.5 while
            // "10.0" stays 10.0.
            return center && !token.contains(".") ? value + 0.5 : value;
        } catch (NumberFormatException e) {
            // Rethrown with the token as its message so the caller can show which value was wrong.
            throw new NumberFormatException(token);
        }
    }

    /**
     * One decimal place with Locale.ROOT, so the decimal separator is always a dot whatever the
     * server locale.
     */
    private static String format(double value) {
        return String.format(Locale.ROOT, "%.1f", value);
    }

    /**
     * A disabled arena shows as "editing"; otherwise the game state gives playing or starting, and
     * every other state shows as "waiting".
     */
    private static String stateName(Arena arena) {
        if (!arena.enabled()) {
            return "editing";
        }
        Game game = arena.game();
        return game.state() == GameState.PLAYING ? "playing"
                : game.state() == GameState.STARTING ? "starting" : "waiting";
    }

    /**
     * Lowercases with Locale.ROOT so matching does not depend on the server locale, then replaces
     * an alias such as "leave" with its command word.
     */
    private static String word(String arg) {
        String lower = arg.toLowerCase(Locale.ROOT);
        return ALIASES.getOrDefault(lower, lower);
    }

    /** Arena names may not be command or setting words, as those would collide with the
        "/brooms <arena> ..." form. */
    private static boolean isCommandWord(String name) {
        // Checks top commands, setting words and alias keys, all lowercased, so "Leave" is refused
        // as an arena name too.
        String lower = name.toLowerCase(Locale.ROOT);
        return TOP.contains(lower) || SETTINGS.contains(lower) || ALIASES.containsKey(lower);
    }

    /**
     * Builders are keyed by lowercased sender name, so all console senders share one entry and a
     * player keeps theirs after relogging.
     */
    private static String key(CommandSender sender) {
        return sender.getName().toLowerCase(Locale.ROOT);
    }

    // tab completion --------------------------------------------------------------------------------

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Completions depend on brooms.admin; non-admins are offered only the player commands and
        // arena names.
        boolean admin = sender.hasPermission("brooms.admin");
        List<String> options = new ArrayList<>();
        // Arena names are offered at the first and second position depending on what came before.
        List<String> arenaNames = plugin.arenas().all().stream().map(Arena::name).toList();

        // shape: [command or arena] [setting] [values...]; settingArg is the index of the value
        // being typed after the setting.
        String first = args.length > 1 ? word(args[0]) : "";
        // The first word counts as an arena only when such an arena exists and it is not a command
        // word, so arena names never hide commands.
        boolean firstIsArena = args.length > 1 && plugin.arenas().get(args[0]) != null
                && !isCommandWord(args[0]);
        // For "/brooms myarena setpos 1" the setting is "setpos"; for "/brooms setpos 1" it is the
        // first word itself.
        String setting = firstIsArena && args.length > 2 ? word(args[1]) : first;
        // The position of the value being typed counted from the setting word: in "/brooms myarena
        // setpos |" three args give settingArg 1.
        int settingArg = firstIsArena ? args.length - 2 : args.length - 1;

        // The first word may be a command, an arena name or, for admins, a setting for the arena
        // being edited.
        if (args.length == 1) {
            options.addAll(admin ? TOP : List.of("help", "join", "quit", "list"));
            options.addAll(arenaNames);
            if (admin) {
                options.addAll(SETTINGS);
            }
        } else if (args.length == 2 && Set.of("delete", "edit", "save", "join", "proxy").contains(first)) {
            // These commands take an arena name as their second word.
            options.addAll(arenaNames);
        } else if (args.length == 2 && firstIsArena) {
            // After an arena name come join and quit, and for admins the setting words.
            options.addAll(List.of("join", "quit"));
            if (admin) {
                options.addAll(SETTINGS);
            }
        } else if (args.length == 3 && first.equals("proxy")) {
            // Proxy's third word is the mode; on and off are also accepted but not suggested.
            options.addAll(List.of("enable", "disable"));
        } else if (admin && args.length == 2 && first.equals("give")) {
            options.addAll(itemIds());
        } else if (admin && args.length == 3 && first.equals("give")) {
            Bukkit.getOnlinePlayers().forEach(player -> options.add(player.getName()));
        } else if (admin && setting.equals("setpos")) {
            // The first value of setpos can be pos1, pos2 or "~"; every later value only suggests
            // "~".
            options.add(settingArg == 1 ? "pos1" : "~");
            if (settingArg == 1) {
                options.addAll(List.of("pos2", "~"));
            }
        } else if (admin && setting.equals("setlobby")) {
            // Every setlobby value may be relative, so "~" is offered at any position.
            options.add("~");
        } else if (admin && setting.equals("wallheight") && settingArg == 2) {
            // The word after the height sets the roof.
            options.addAll(List.of("closed", "open"));
        } else if (admin && setting.equals("clonemaze") && settingArg == 1) {
            // The first clonemaze value is the direction; the gap after it has no suggestions.
            options.addAll(List.of("up", "down"));
        }

        // The last argument is the one being typed; every argument array reaching here has at
        // least one element.
        String typed = args[args.length - 1].toLowerCase(Locale.ROOT);
        // Matches prefixes without regard to case and drops duplicates, which arise for example
        // when "~" is added twice or an arena name equals another option.
        return options.stream().filter(option -> option.toLowerCase(Locale.ROOT).startsWith(typed)).distinct().toList();
    }
}
