/*
 * Keeps one private scoreboard per online player and redraws its sidebar from message templates on
 * each refresh. refresh picks the in-game, lobby or outside template from the player's arena and
 * game state, and fills in the placeholders. It then hands the lines to that player's Board, which
 * is created on first use and kept in the boards map. remove drops the board and restores the main
 * scoreboard, and clearAll does this for everyone.
 */
package me.quavotec.blockedrooms.sidebar;

import io.papermc.paper.scoreboard.numbers.NumberFormat;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import me.quavotec.blockedrooms.BlockedRooms;
import me.quavotec.blockedrooms.Messages;
import me.quavotec.blockedrooms.arena.Arena;
import me.quavotec.blockedrooms.game.Game;
import me.quavotec.blockedrooms.game.GameState;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scoreboard.Criteria;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Score;
import org.bukkit.scoreboard.Scoreboard;

/**
 * Shows a live scoreboard for everyone, during a game or lobby wait and out of game.
 */
public final class SidebarManager {

    private final BlockedRooms plugin;
    /**
     * Keyed by player UUID; an entry exists from a player's first shown sidebar until remove or
     * clearAll.
     */
    private final Map<UUID, Board> boards = new HashMap<>();

    public SidebarManager(BlockedRooms plugin) {
        this.plugin = plugin;
    }

    /** Re-renders every online player's sidebar. */
    public void refreshAll() {
        for (Player player : Bukkit.getOnlinePlayers()) refresh(player);
    }

    /** Re-renders one player's sidebar. */
    public void refresh(Player player) {
        Messages messages = plugin.messages();
        Arena arena = plugin.arenas().arenaOf(player);

        List<Component> lines;
        if (arena != null) {
            Game game = arena.game();
            if (game.state() == GameState.PLAYING) {
                // Seconds to the next shift are shown as minutes and zero-padded seconds, so 75
                // becomes 1:15 and 9 becomes 0:09.
                int shift = game.secondsToShift();
                lines = messages.lines("sidebar.game",
                        Messages.ph("arena", arena.name()),
                        Messages.ph("players", game.standingCount()),
                        Messages.ph("down", game.downCount()),
                        Messages.ph("points", game.points(player)),
                        Messages.ph("round", game.round()),
                        Messages.ph("rounds", plugin.settings().rounds()),
                        Messages.ph("shift", String.format("%d:%02d", shift / 60, shift % 60)));
            } else {
                lines = messages.lines("sidebar.lobby",
                        Messages.ph("arena", arena.name()),
                        Messages.ph("players", game.playerCount()),
                        Messages.ph("max", arena.maxPlayers()),
                        Messages.ph("min", arena.minPlayers()),
                        Messages.ph("status", status(arena)));
            }
        } else if (plugin.settings().sidebarOutsideGames()) {
            lines = messages.lines("sidebar.outside", Messages.ph("join", joinCommand()));
        } else {
            // With outside sidebars turned off, a player who is in no arena loses their board.
            remove(player);
            return;
        }

        // The Board is created once per player and reused, so later refreshes only rewrite the
        // title and lines.
        boards.computeIfAbsent(player.getUniqueId(), id -> new Board())
                .show(player, messages.get("sidebar.title"), lines);
    }

    /** What a waiting lobby is doing right now. */
    private Component status(Arena arena) {
        Game game = arena.game();
        if (game.waitingForMaze()) {
            double progress = game.buildProgress();
            return plugin.messages().get("sidebar.status-building",
                    Messages.ph("percent", progress < 0 ? 100 : (int) (progress * 100)));
        }
        if (game.state() == GameState.STARTING) {
            return plugin.messages().get("sidebar.status-starting", Messages.ph("seconds", game.countdown()));
        }
        return plugin.messages().get("sidebar.status-waiting",
                Messages.ph("needed", Math.max(0, arena.minPlayers() - game.playerCount())));
    }

    /** How a player out of a game gets in: the exact command when there's one arena, else a hint. */
    private String joinCommand() {
        Arena only = null;
        int open = 0;
        for (Arena arena : plugin.arenas().all()) {
            if (arena.enabled()) {
                open++;
                only = arena;
            }
        }
        // only is non-null whenever open is 1, because it then holds the single enabled arena;
        // zero or several enabled arenas give the placeholder.
        return "/brooms join " + (open == 1 ? only.name() : "<arena>");
    }

    /** Clears a player's sidebar and snaps them back to the shared main scoreboard. */
    public void remove(Player player) {
        Board board = boards.remove(player.getUniqueId());
        // For an offline player only the map entry goes; their scoreboard is not touched.
        if (board == null || !player.isOnline()) return;
        // Only reset the scoreboard we own: a player on another plugin's board is left alone.
        if (player.getScoreboard() == board.scoreboard) {
            player.setScoreboard(Bukkit.getScoreboardManager().getMainScoreboard());
        }
    }

    /** Drops every board. */
    public void clearAll() {
        for (Player player : Bukkit.getOnlinePlayers()) remove(player);
        // Clearing the map also drops boards of players who are no longer online, which the loop
        // above does not reach.
        boards.clear();
    }

    /**
     * One player's private scoreboard, reused between refreshes.
     */
    private static final class Board {

        private final Scoreboard scoreboard;
        private final Objective objective;
        /** Lines drawn last refresh, so stale ones can be cleared. */
        private int shown;

        private Board() {
            scoreboard = Bukkit.getScoreboardManager().getNewScoreboard();
            // A dummy objective, so scores change only when show sets them; the name only has to
            // be unique within this private scoreboard.
            objective = scoreboard.registerNewObjective("brooms", Criteria.DUMMY, Component.empty());
            objective.setDisplaySlot(DisplaySlot.SIDEBAR);
            // Paper lets us drop the red score numbers; they have nothing to say here.
            objective.numberFormat(NumberFormat.blank());
        }

        private void show(Player player, Component title, List<Component> lines) {
            objective.displayName(title);

            // The sidebar displays at most 15 lines, so extra template lines are cut.
            int count = Math.min(lines.size(), 15);
            for (int i = 0; i < count; i++) {
                Score score = objective.getScore(entry(i));
                // Scores count down from count to 1 so the sidebar, which sorts high to low, shows
                // lines in list order; with 3 lines, line0 gets 3 and line2 gets 1.
                score.setScore(count - i);
                score.customName(lines.get(i));
            }
            // The list shrank (switched arenas or states): drop the rows that no longer exist.
            for (int i = count; i < shown; i++) scoreboard.resetScores(entry(i));
            shown = count;

            // Checked first so an unchanged board is not set again on every refresh.
            if (player.getScoreboard() != scoreboard) player.setScoreboard(scoreboard);
        }

        /**
         * A stable entry per line: scores are keyed by entry, while the shown text comes from the custom name.
         */
        private static String entry(int line) {
            return "line" + line;
        }
    }
}
