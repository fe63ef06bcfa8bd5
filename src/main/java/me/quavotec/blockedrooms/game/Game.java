/*
 * Runs one arena's lifecycle: joins gather in a lobby (WAITING), reaching minPlayers starts a
 * countdown (STARTING), and when it hits zero with both mazes ready a Match begins (PLAYING). join
 * and quit keep the player set, arena tracking and saved player state in step; quit also drives
 * transitions back, resetting once everyone left or eliminating the rest once nobody stands.
 * tickSecond must be called once per second from outside to advance both the countdown and the
 * match. Maze building runs alongside: the first join requests fresh mazes, delayed by a cooldown
 * counted from the last build start. Listener actions reach the match only through standingInGame.
 */
package me.quavotec.blockedrooms.game;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import me.quavotec.blockedrooms.BlockedRooms;
import me.quavotec.blockedrooms.Messages;
import me.quavotec.blockedrooms.arena.Arena;

import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitTask;

/** One arena's game: lobby, countdown and match. */
public final class Game {

    /**
     * Fade in 250 ms, stay 3 s, fade out 1 s, shared by the down and revive titles.
     */
    private static final Title.Times TITLE_TIMES =
            Title.Times.times(Duration.ofMillis(250), Duration.ofSeconds(3), Duration.ofSeconds(1));

    private final BlockedRooms plugin;
    private final Arena arena;
    private final Mazes mazes;

    /**
     * Holds UUIDs so players who went offline stay listed until quit; insertion order keeps
     * onlinePlayers in join order.
     */
    private final Set<UUID> players = new LinkedHashSet<>();
    private GameState state = GameState.WAITING;
    private int countdown;
    /**
     * Makes the waiting-for-maze message go out once per countdown; cleared when a new countdown
     * starts.
     */
    private boolean waitingForMazeAnnounced;
    /**
     * Non-null from start until reset; every accessor falls back to a default while it is null.
     */
    private Match match;
    /** Guards against gameOver re-entering through its own quit() calls. */
    private boolean endingGame;

    /** The pending delayed build while the cooldown runs out. */
    private BukkitTask pendingBuild;
    /** When the last maze build started; 0 before the first build. */
    private long lastBuildStart;

    public Game(BlockedRooms plugin, Arena arena) {
        this.plugin = plugin;
        this.arena = arena;
        // Each game owns its own maze pair for its arena.
        this.mazes = new Mazes(plugin, arena);
    }

    /** Admits a player into the lobby. */
    public JoinResult join(Player player) {
        // A player in any arena, not only this one, is refused.
        if (plugin.arenas().arenaOf(player) != null) {
            return JoinResult.ALREADY_PLAYING;
        }
        Location lobby = arena.lobby();
        if (!arena.enabled() || lobby == null) {
            return JoinResult.DISABLED;
        }
        if (state == GameState.PLAYING) {
            return JoinResult.RUNNING;
        }
        if (players.size() >= arena.maxPlayers()) {
            return JoinResult.FULL;
        }
        // Taken before adding, so only the first joiner of an empty game triggers a maze request.
        boolean wasEmpty = players.isEmpty();

        // The snapshot is captured before prepare changes the player, so restore in quit returns
        // the pre-game state.
        plugin.snapshots().capture(player);
        players.add(player.getUniqueId());
        plugin.arenas().track(player, arena);
        PlayerRules.prepare(player, plugin.settings().health());
        player.teleportAsync(lobby);

        broadcast("joined", Messages.ph("player", player.getName()),
                Messages.ph("players", players.size()), Messages.ph("max", arena.maxPlayers()));

        if (wasEmpty) {
            // Later joins reuse whatever build is running or scheduled.
            requestMazes();
        }
        // Switches to STARTING once the count reaches minPlayers.
        updateCountdown();
        plugin.sidebars().refresh(player);
        return JoinResult.JOINED;
    }

    /** Removes a player from the game and restores their state. */
    public void quit(Player player, QuitReason reason) {
        // Players not in this game return here, so repeat quits, e.g. gameOver followed by stop,
        // do nothing.
        if (!players.remove(player.getUniqueId())) {
            return;
        }
        plugin.arenas().untrack(player);
        if (match != null) {
            match.forget(player);
        }
        PlayerRules.release(player);
        plugin.snapshots().restore(player);
        // Eliminated players leave silently; gameOver has already announced it.
        if (reason == QuitReason.COMMAND || reason == QuitReason.DISCONNECT) {
            broadcast("left", Messages.ph("player", player.getName()),
                    Messages.ph("players", players.size()), Messages.ph("max", arena.maxPlayers()));
        }

        // During a match an empty game resets, while a game whose remaining players are all down
        // and whose match is not over is ended for them; outside a match only the countdown may
        // change.
        if (state == GameState.PLAYING) {
            if (players.isEmpty()) {
                reset();
            } else if (match != null && !match.over() && match.standing().isEmpty()) {
                gameOver();
            }
        } else {
            updateCountdown();
        }
        // A disconnected player gets no sidebar refresh.
        if (reason != QuitReason.DISCONNECT) {
            plugin.sidebars().refresh(player);
        }
        if (reason.sendsBack()) {
            plugin.proxy().afterQuit(player, arena);
        }
    }

    /** Knocks a player out, optionally naming the monster that caught them. */
    public void down(Player player, MonsterKind by) {
        // Ignores calls outside a running match, for players of other games, and for players
        // already down, so a player is never downed twice.
        if (state != GameState.PLAYING || match == null || match.over()
                || !players.contains(player.getUniqueId()) || match.isDown(player)) {
            return;
        }
        match.down(player);
        int standing = match.standing().size();
        // The key is built from the monster kind: a constant A_B yields caught-by-a-b, and no
        // monster yields died.
        broadcast(by == null ? "died" : "caught-by-" + by.name().toLowerCase(Locale.ROOT).replace('_', '-'),
                Messages.ph("player", player.getName()), Messages.ph("players", standing));
        player.showTitle(Title.title(plugin.messages().get("down-title"),
                plugin.messages().get("down-subtitle", Messages.ph("round", match.round()),
                        Messages.ph("rounds", plugin.settings().rounds())), TITLE_TIMES));
        player.playSound(player, Sound.ENTITY_SKELETON_DEATH, 1f, 0.6f);
        // Counted after this player went down, so zero means nobody is left.
        if (standing == 0) {
            gameOver();
        }
    }

    /** The last player standing fell — every remaining player loses. */
    private void gameOver() {
        // quit can call gameOver again while every remaining player is down; the flag stops that
        // re-entry, and finally clears it even if a quit throws.
        if (endingGame) {
            return;
        }
        endingGame = true;
        try {
            broadcast("everyone-down");
            // onlinePlayers returns a new list, so quitting while looping is allowed; the last
            // quit empties the game and triggers reset.
            for (Player player : onlinePlayers()) {
                quit(player, QuitReason.ELIMINATED);
            }
        } finally {
            endingGame = false;
        }
    }

    /** Sends everyone home and resets. */
    public void stop(QuitReason reason) {
        // Iterates a copy because quit removes from the set; offline players are skipped and then
        // dropped by clear without being restored.
        for (UUID id : new ArrayList<>(players)) {
            Player player = Bukkit.getPlayer(id);
            if (player != null) {
                quit(player, reason);
            }
        }
        players.clear();
        cancelPendingBuild();
        reset();
    }

    /** One second: counts the lobby down while players wait, or drives the match clock. */
    public void tickSecond() {
        // During a match the whole second goes to the match clock.
        if (state == GameState.PLAYING) {
            if (match != null) {
                match.tickSecond();
            }
            return;
        }
        if (state != GameState.STARTING) {
            return;
        }
        if (countdown > 0) {
            countdown--;
            // Announces multiples of ten and the last five seconds; counting down from 30
            // announces 20, 10, 5, 4, 3, 2 and 1.
            if (countdown > 0 && (countdown % 10 == 0 || countdown <= 5)) {
                broadcast("countdown", Messages.ph("seconds", countdown));
                for (Player player : onlinePlayers()) {
                    player.playSound(player, Sound.BLOCK_NOTE_BLOCK_HAT, 1f, 1f);
                }
            }
        }
        // The experience level mirrors the countdown every second.
        for (Player player : onlinePlayers()) {
            player.setLevel(countdown);
        }
        // At zero the countdown stays there, and each later tick retries start until both mazes
        // are ready.
        if (countdown == 0) {
            if (mazes.bothReady()) {
                start();
            } else if (!waitingForMazeAnnounced) {
                waitingForMazeAnnounced = true;
                broadcast("waiting-for-maze");
            }
        }
    }

    private void updateCountdown() {
        // Only moves between WAITING and STARTING; a running match is untouched.
        if (state == GameState.WAITING && players.size() >= arena.minPlayers()) {
            state = GameState.STARTING;
            countdown = plugin.settings().countdownSeconds();
            waitingForMazeAnnounced = false;
            broadcast("countdown-started", Messages.ph("seconds", countdown));
        } else if (state == GameState.STARTING && players.size() < arena.minPlayers()) {
            state = GameState.WAITING;
            countdown = 0;
            broadcast("countdown-stopped");
            for (Player player : onlinePlayers()) {
                player.setLevel(0);
            }
        }
    }

    private void start() {
        state = GameState.PLAYING;
        // A new Match is created for every start.
        match = new Match(plugin, this, arena, mazes);
        match.start(onlinePlayers());
    }

    /** Back to the lobby state, with both mazes marked used. */
    private void reset() {
        if (match != null) {
            match.stop();
            match = null;
        }
        // Cancels any maze build and marks both mazes used so the next first joiner gets fresh
        // ones; a scheduled pendingBuild is not cancelled here.
        mazes.cancel();
        mazes.markAllUsed();
        state = GameState.WAITING;
        countdown = 0;
    }

    // --- maze pipeline ---

    /** The first player joined: builds fresh mazes now, or once the cooldown allows. */
    private void requestMazes() {
        // Current mazes are marked used even when a build is already underway or scheduled.
        mazes.markAllUsed();
        if (mazes.building() || pendingBuild != null) {
            return;
        }
        long wait = cooldownLeftMillis();
        if (wait <= 0) {
            buildMazes(null);
            return;
        }
        // Milliseconds become ticks at 50 ms each, rounded up, at least 1: 120 ms left gives (120
        // + 49) / 50 = 3 ticks.
        pendingBuild = Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // Cleared first so a later request can schedule a new delay.
            pendingBuild = null;
            // skip if nobody is left or the match already started
            if (!players.isEmpty() && state != GameState.PLAYING) {
                buildMazes(null);
            }
        }, Math.max(1, (wait + 49) / 50));
    }

    /**
     * Builds both mazes right now if the cooldown allows.
     *
     * @return the seconds remaining on the cooldown, or {@code 0} if the build started
     */
    public int buildNow(Runnable whenBuilt) {
        long wait = cooldownLeftMillis();
        if (wait > 0) {
            // Rounded up, so 1500 ms left reports 2 and a waiting cooldown never reports 0.
            return (int) Math.ceil(wait / 1000.0);
        }
        // Drops any delayed build so it cannot start a second build after this one.
        cancelPendingBuild();
        buildMazes(whenBuilt);
        return 0;
    }

    private void buildMazes(Runnable whenBuilt) {
        // Stamped when the build starts, so the cooldown runs from the start, not the finish.
        lastBuildStart = System.currentTimeMillis();
        mazes.buildBoth(whenBuilt);
    }

    private void cancelPendingBuild() {
        if (pendingBuild != null) {
            pendingBuild.cancel();
            pendingBuild = null;
        }
        // Also stops a build already in progress in mazes.
        mazes.cancel();
    }

    private long cooldownLeftMillis() {
        // Zero means no build has happened yet, so there is no cooldown.
        if (lastBuildStart == 0) {
            return 0;
        }
        // Negative once the cooldown has passed; callers treat anything <= 0 as ready. With a 60 s
        // cooldown and a build 45 s ago this returns 15000.
        return lastBuildStart + plugin.settings().mazeCooldownSeconds() * 1000L
                - System.currentTimeMillis();
    }

    // --- helpers and accessors ---

    private void broadcast(String key, TagResolver... placeholders) {
        for (Player player : onlinePlayers()) {
            plugin.messages().send(player, key, placeholders);
        }
    }

    public List<Player> onlinePlayers() {
        // A fresh list each call, leaving out players who are not online.
        List<Player> online = new ArrayList<>();
        for (UUID id : players) {
            Player player = Bukkit.getPlayer(id);
            if (player != null) {
                online.add(player);
            }
        }
        return online;
    }

    public int playerCount() {
        return players.size();
    }

    public GameState state() {
        return state;
    }

    public int countdown() {
        return countdown;
    }

    /** Whether the lobby timer is waiting on maze generation right now. */
    public boolean waitingForMaze() {
        // True once the countdown has reached zero while the mazes are still not ready.
        return state == GameState.STARTING && countdown == 0 && !mazes.bothReady();
    }

    /** The share of the current maze pair built so far. */
    public double buildProgress() {
        return mazes.progress();
    }

    public int round() {
        return match == null ? 0 : match.round();
    }

    public int secondsToShift() {
        return match == null ? 0 : match.secondsLeft();
    }

    public int standingCount() {
        // Before a match starts, every joined player counts as standing.
        return match == null ? players.size() : match.standing().size();
    }

    public int downCount() {
        return match == null ? 0 : match.downCount();
    }

    public boolean isDown(Player player) {
        return match != null && match.isDown(player);
    }

    /** The name of this game's arena. */
    String arenaName() {
        return arena.name();
    }

    public int points(Player player) {
        return match == null ? 0 : match.points(player);
    }

    /** A player clicked a barrel of the match. */
    public void clickBarrel(Player player, Entity barrel) {
        if (standingInGame(player)) {
            match.clickBarrel(player, barrel);
        }
    }

    /** A monster caught a player: protection or a totem may save them, otherwise they go down. */
    public void catchPlayer(Player player, MonsterKind by, Entity monster) {
        // Protection is checked before a totem is spent; a player who is not standing falls
        // through to down, which ignores them.
        if (standingInGame(player)) {
            if (match.isProtected(player)) {
                return;
            }
            if (match.saveWithTotem(player, monster)) {
                return;
            }
        }
        down(player, by);
    }

    /** A player right-clicked an item of theirs: applies its effect and tells whether it was used. */
    public boolean useItem(Player player, ShopItem item) {
        if (!standingInGame(player)) {
            return false;
        }
        // Only these four items act here; anything else returns false, so the caller leaves it
        // unspent.
        switch (item) {
            case CRYSTAL -> match.crystal(player);
            case ENERGY_SHOT -> match.energize(player);
            case TELEPORTER -> match.teleportRandomly(player);
            case BACKSHROOM -> match.backshroom(player);
            default -> {
                return false;
            }
        }
        return true;
    }

    /** A player right-clicked another's body with a Revive potion: spends it in their hand. */
    public void revive(Player reviver, Entity bodyPart) {
        if (!standingInGame(reviver)) {
            return;
        }
        // The potion must be in the main hand, the same slot it is spent from below.
        ItemStack held = reviver.getInventory().getItemInMainHand();
        if (ShopItem.of(held) != ShopItem.REVIVE) {
            plugin.messages().send(reviver, "revive-needs-potion");
            return;
        }
        Player revived = match.revive(reviver, bodyPart);
        if (revived == null) {
            return;
        }
        // One potion is spent only when match.revive actually revived someone.
        reviver.getInventory().setItemInMainHand(held.subtract());
        broadcast("revived", Messages.ph("player", revived.getName()),
                Messages.ph("reviver", reviver.getName()));
        revived.showTitle(Title.title(plugin.messages().get("revived-title"),
                plugin.messages().get("revived-subtitle", Messages.ph("reviver", reviver.getName())),
                TITLE_TIMES));
    }

    /** A player left-clicked a monster: kills it only while holding a wooden sword. */
    public boolean slay(Player player, Entity monster) {
        // Short-circuits, so match.slay runs only for a standing player holding a wooden sword;
        // its result is returned.
        return standingInGame(player)
                && ShopItem.of(player.getInventory().getItemInMainHand()) == ShopItem.WOODEN_SWORD
                && match.slay(player, monster);
    }

    private boolean standingInGame(Player player) {
        // Combines every guard the listener-driven actions need: a live match, this game's player,
        // not down.
        return state == GameState.PLAYING && match != null && !match.over()
                && players.contains(player.getUniqueId()) && !match.isDown(player);
    }
}
