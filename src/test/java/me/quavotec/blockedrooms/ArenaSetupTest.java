/*
 * Tests jobs 4 (create), 5 (arena settings), 6 (info) and 28 (tab completion) through the stand-in
 * server, with the rules they rest on: arena names, setting ranges, the coordinate forms of setpos,
 * the editing shorthand and the refusal to change an enabled arena.
 */
package me.quavotec.blockedrooms;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test builds a fresh server on the JUnit temporary folder in dir, so arena files and config
 * never carry over between tests; infoShowsEverySetting restarts on that same folder to read the
 * settings back from disk.
 */
class ArenaSetupTest {

    /**
     * JUnit fills this with a new empty folder for each test, and Host uses it as the plugin's
     * data folder, so arenas/ and config.yml start absent.
     */
    @TempDir
    File dir;

    /** What the sender was told, without the "[who] " prefix. */
    private static List<String> said(String out, String who) {
        String prefix = "[" + who + "] ";
        // Lines from other senders are dropped and the order is kept, so the expected lists
        // compare the exact sequence one sender saw; output with no matching line gives an empty
        // list.
        return out.lines().filter(line -> line.startsWith(prefix)).map(line -> line.substring(prefix.length())).toList();
    }

    private String arenaFile(String name) throws IOException {
        // The arena's YAML is compared as whole text, so key order and number formatting (100.0,
        // 1.5) in the saved file are part of what the tests check.
        return Files.readString(dir.toPath().resolve("arenas/" + name + ".yml"));
    }

    /** Job 4: create writes the arena file and puts the maker in edit mode for it. */
    @Test
    void createWritesTheArenaAndStartsEditingIt() throws IOException {
        Host host = new Host(dir);
        // The second line names no arena, so it reaches Maze only because create left the console
        // editing it; "(? cells)" appears because no maze area is set yet to count cells from.
        assertEquals(List.of("Created arena Maze. You are editing it now: set its maze area and lobby, then /brooms save Maze.",
                "Hallways in Maze are now 5 wide (? cells)."),
                said(host.run("brooms create Maze", "brooms floorwidth 5"), "Console"));
        // The file holds the defaults next to the changed floor width, and it has no world, pos1,
        // pos2 or lobby keys until those are set.
        assertEquals("""
                enabled: false
                floor-width: 5
                wall-height: 4
                top: closed
                clone-maze:
                  direction: up
                  gap: 4
                min-players: 2
                max-players: 8
                """, arenaFile("Maze"));
    }

    /** Names: the pattern, command words and the alias "leave", duplicates ignoring case, usage, permission. */
    @Test
    void createRefusesBadNamesAndDuplicates() {
        Host host = new Host(dir);
        // 32 characters is the longest accepted name; the same name with one more letter (33) is
        // refused in the loop below.
        String longest = "a".repeat(32);
        host.run("brooms create maze", "brooms create " + longest);
        // Command words are refused in any case, as "Setpos" and "LEAVE" show, and the alias leave
        // counts as a command word.
        for (String name : List.of("bad.name", longest + "a", "list", "Setpos", "LEAVE")) {
            assertEquals(List.of(name + " can't be an arena name: use 1 to 32 letters, digits, _ or -, and no command word."),
                    said(host.run("brooms create " + name), "Console"));
        }
        // The duplicate check ignores case: MAZE matches the existing maze, and the reply echoes
        // the name as it was typed.
        assertEquals(List.of("An arena named MAZE already exists."), said(host.run("brooms create MAZE"), "Console"));
        assertEquals(List.of("Usage: /brooms create <arena>"), said(host.run("brooms create"), "Console"));
        // Bob isn't made op, so create is refused for him and writes no file.
        assertEquals(List.of("You don't have permission to do that."), said(host.run("@Bob /brooms create b"), "Bob"));
        // Only the two accepted names left files, which shows that every refusal above wrote
        // nothing; the listing is sorted because File.list gives no fixed order.
        assertEquals(List.of(longest + ".yml", "maze.yml"),
                List.of(new File(dir, "arenas").list()).stream().sorted().toList());
    }

    /** Job 5: each setting, with and without the arena name, changes the arena and is saved to its file. */
    @Test
    void settingsChangeTheArenaAndAreSaved() throws IOException {
        Host host = new Host(dir);
        host.run("brooms create maze");
        // Worked numbers: corners 0 and 20 give 21 blocks per side, counting both ends; with the
        // default width 3 the 5 cells match (21-1)/(3+1), and after floorwidth 4 they become
        // (21-1)/(4+1) = 4. The clone floor 54 is 64 minus the 6 wall layers, the floor and roof
        // layers, and the gap 2. setlobby 1 100 -2 becomes the block centre 1.5 100.0 -1.5.
        assertEquals(List.of("Maze area of maze set: 21 x 21 blocks, 5 x 5 cells, floor at y=64.",
                "Hallways in maze are now 4 wide (4 x 4 cells).",
                "Walls in maze are now 6 high, top open.",
                "The clone maze of maze goes 2 blocks below (floor at y=54).",
                "maze now takes at most 5 players.",
                "maze now needs at least 3 players.",
                "Lobby of maze set to 1.5 100.0 -1.5 in world."),
                said(host.run("brooms maze setpos 0 64 0 20 64 20 world", "brooms floorwidth 4",
                        "brooms maze wallheight 6 open", "brooms clonemaze down 2", "brooms maxplayers 5",
                        "brooms maze minplayers 3", "brooms setlobby 1 100 -2 90 10 world"), "Console"));
        // The yaw 90 and pitch 10 given to setlobby are saved with the lobby, although the reply
        // shows only its position.
        assertEquals("""
                enabled: false
                world: world
                pos1: 0,64,0
                pos2: 20,64,20
                floor-width: 4
                wall-height: 6
                top: open
                clone-maze:
                  direction: down
                  gap: 2
                min-players: 3
                max-players: 5
                lobby:
                  world: world
                  x: 1.5
                  y: 100.0
                  z: -1.5
                  yaw: 90.0
                  pitch: 10.0
                """, arenaFile("maze"));
    }

    /** Ranges, bad numbers and bad usage are answered and change nothing. */
    @Test
    void settingRangesAreChecked() {
        Host host = new Host(dir);
        host.run("brooms create maze");
        // All lines run in one batch, so the expected list below follows their order: each refused
        // number prints its error and then the usage, while a missing value or an unknown word
        // prints the usage alone.
        String out = host.run("brooms floorwidth 0", "brooms floorwidth 16", "brooms floorwidth 2.5", "brooms floorwidth",
                "brooms floorwidth 1", "brooms floorwidth 15",
                "brooms wallheight 1", "brooms wallheight 65", "brooms wallheight 2 open", "brooms wallheight 64",
                "brooms wallheight 5 half",
                "brooms clonemaze sideways 4", "brooms clonemaze up -1", "brooms clonemaze down 65",
                "brooms clonemaze up 0", "brooms clonemaze down 64",
                "brooms minplayers 0", "brooms maxplayers 101", "brooms minplayers 9", "brooms maxplayers 1",
                "brooms minplayers 8", "brooms maxplayers 8", "brooms maze info");
        // The usages name maze even for the shorthand lines, because the console is editing maze
        // after create.
        String width = "Usage: /brooms maze floorwidth <1-15>";
        String height = "Usage: /brooms maze wallheight <2-64> [closed|open]";
        String clone = "Usage: /brooms maze clonemaze <up|down> <0-64>";
        // Accepted bounds are width 1 to 15, height 2 to 64 and gap 0 to 64; the minimum must be
        // at least 1 and the maximum at most 100. minplayers 9 fails against the default maximum
        // 8, and maxplayers 1 fails against the default minimum 2, before 8 and 8 are both
        // accepted.
        assertEquals(List.of("0 isn't a valid number here.", width, "16 isn't a valid number here.", width,
                "2.5 isn't a valid number here.", width, width,
                "Hallways in maze are now 1 wide (? cells).", "Hallways in maze are now 15 wide (? cells).",
                "1 isn't a valid number here.", height, "65 isn't a valid number here.", height,
                "Walls in maze are now 2 high, top open.", "Walls in maze are now 64 high, top open.", height,
                clone, "-1 isn't a valid number here.", clone, "65 isn't a valid number here.", clone,
                "The clone maze of maze goes 0 blocks above (floor at y=?).",
                "The clone maze of maze goes 64 blocks below (floor at y=?).",
                "0 isn't a valid number here.", "Usage: /brooms maze minplayers <number>",
                "101 isn't a valid number here.", "Usage: /brooms maze maxplayers <number>",
                "The minimum (9) can't be more than the maximum (8).",
                "The minimum (2) can't be more than the maximum (1).",
                "maze now needs at least 8 players.", "maze now takes at most 8 players.",
                "Arena maze (editing)", "Maze area: not set", "Hallways 15 wide, walls 64 high, top open",
                "Clone maze: 64 blocks below (floor at y=?)", "Players: 8 to 8", "Lobby: not set", "Proxy mode: off"),
                said(out, "Console"));
    }

    /** setpos: six coordinates, pos1|pos2 with and without xyz, ~ for a player, a trailing world, and its errors. */
    @Test
    void setposTakesEveryCoordinateForm() {
        Host host = new Host(dir);
        // Ann stands at 10.7 70 -3.2, which counts as block 10 70 -4 (-3.2 rounds down to -4);
        // every ~ below is relative to that block.
        host.run("op Ann", "brooms create maze", "@Ann goto 10.7 70 -3.2");
        // Traced: pos2 ~10 ~-6 ~20 gives 20 64 16, so with corner 1 at 10 70 -4 the area is 11 x
        // 21 blocks and (11-1)/4 = 2 cells wide. POS1 0 64 0 then gives 21 x 17 blocks and 5 x 4
        // cells. The six-coordinate form ends at 0 64 0 and 20 70 20, and the lowest y, 64, is the
        // floor.
        assertEquals(List.of("Corner 1 of maze's maze area: 10 70 -4. Now set the other one.",
                "Maze area of maze set: 11 x 21 blocks, 2 x 5 cells, floor at y=64.",
                "Maze area of maze set: 21 x 17 blocks, 5 x 4 cells, floor at y=64.",
                "Maze area of maze set: 21 x 21 blocks, 5 x 5 cells, floor at y=64.",
                "Usage: /brooms maze setpos <x1> <y1> <z1> <x2> <y2> <z2>  or  setpos <pos1|pos2> [x y z]",
                "~x isn't a valid number here.", "six isn't a valid number here."),
                said(host.run("@Ann /brooms maze setpos pos1", "@Ann /brooms setpos pos2 ~10 ~-6 ~20",
                        "@Ann /brooms setpos POS1 0 64 0 world", "@Ann /brooms setpos ~-10 ~-6 ~4 ~10 ~ ~24",
                        "@Ann /brooms setpos pos1 1 2", "@Ann /brooms setpos 1 2 3 ~x 5 6",
                        "@Ann /brooms setpos 1 2 3 4 5 six"), "Ann"));
        // The console has no position, so ~ is refused as a number; six coordinates without a
        // world show the usage that ends in [world]; and pos1|pos2 without coordinates needs a
        // player.
        assertEquals(List.of("~ isn't a valid number here.",
                "Usage: /brooms maze setpos <x1> <y1> <z1> <x2> <y2> <z2>  or  setpos <pos1|pos2> [x y z] [world]",
                "Only a player can do that."),
                said(host.run("brooms maze setpos 0 64 0 ~ 64 20 world", "brooms maze setpos 0 64 0 20 64 20",
                        "brooms maze setpos pos2 world"), "Console"));
        assertEquals(List.of("Maze area: 0 64 0 to 20 70 20 in world (21 x 21 blocks, 5 x 5 cells)",
                "Hallways 3 wide, walls 4 high, top closed", "Clone maze: 4 blocks above (floor at y=74)"),
                said(host.run("brooms maze info"), "Console").subList(1, 4));
    }

    /** An enabled arena refuses changes; the shorthand follows the arena last changed; players may not set. */
    @Test
    void enabledArenaRefusesSettingsAndShorthandFollowsTheArenaBeingEdited() throws IOException {
        Host host = new Host(dir);
        // Host.ARENA ends with save, which opens maze and ends the console's editing.
        host.run(Host.ARENA);
        // The file is read before the refused changes, so the later comparison shows that none of
        // them reached disk.
        String saved = arenaFile("maze");
        assertEquals(List.of("You aren't editing an arena. Put the arena's name first, or start with /brooms edit.",
                "maze is open; run /brooms edit maze before changing it.",
                "maze is open; run /brooms edit maze before changing it."),
                said(host.run("brooms floorwidth 4", "brooms maze floorwidth 4", "brooms maze setlobby 0 90 0 world"),
                        "Console"));
        assertEquals(saved, arenaFile("maze"));
        // Bob, who isn't op, gets the permission reply for both the shorthand and the named form,
        // not the editing or open-arena replies.
        assertEquals(List.of("You don't have permission to do that.", "You don't have permission to do that."),
                said(host.run("@Bob /brooms floorwidth 4", "@Bob /brooms maze floorwidth 4"), "Bob"));
        // Creating b after a moves the editing to b; naming a in the floorwidth line moves it
        // back, so the bare wallheight below changes a.
        host.run("brooms create a", "brooms create b", "brooms a floorwidth 4");
        assertEquals(List.of("Walls in a are now 6 high, top closed."), said(host.run("brooms wallheight 6"), "Console"));
    }

    /** Job 6: info (and the bare arena name for admins) shows every setting, as loaded after a restart. */
    @Test
    void infoShowsEverySetting() {
        Host host = new Host(dir);
        host.run("brooms create maze", "brooms setpos 20 70 20 0 64 0 world", "brooms wallheight 5 open",
                "brooms clonemaze down 0", "brooms maxplayers 4", "brooms setlobby 0 100 0 world", "brooms save maze");
        // Stopping and then starting a second Host on the same folder makes info read every
        // setting back from the arena file.
        host.stop();
        host = new Host(dir);
        // The corners keep the order they were given in (20 70 20 first), the lobby 0 100 0
        // becomes the block centre 0.5 100.0 0.5, and the clone floor 57 is 64 minus 5 wall
        // layers, the floor and roof layers, and the gap 0.
        List<String> info = List.of("Arena maze (waiting)",
                "Maze area: 20 70 20 to 0 64 0 in world (21 x 21 blocks, 5 x 5 cells)",
                "Hallways 3 wide, walls 5 high, top open", "Clone maze: 0 blocks below (floor at y=57)",
                "Players: 2 to 4", "Lobby: 0.5 100.0 0.5 in world", "Proxy mode: off");
        assertEquals(info, said(host.run("brooms maze info"), "Console"));
        // The bare arena name gives the console the same info, while for Bob, who has no
        // permission, it joins the arena.
        assertEquals(info, said(host.run("brooms maze"), "Console"));
        assertEquals(List.of("Bob joined the game (1/4)."), said(host.run("@Bob /brooms maze"), "Bob"));
    }

    /** Job 28: tab completion offers admins commands, settings and values, and players only their words. */
    @Test
    void tabCompletionDependsOnAdmin() {
        Host host = new Host(dir);
        host.run(Host.ARENA);
        // Ann is made op and Bob isn't, so each case is checked from both sides.
        host.run("op Ann", "@Ann look", "@Bob look");
        // Each row holds the typed line, what the admin Ann is offered, and what the player Bob is
        // offered; an empty string means Bob gets no suggestions.
        String[][] cases = {
            {"/brooms m", "maze, minplayers, maxplayers", "maze"},
            {"/brooms c", "create, clonemaze", ""},
            {"/brooms maze s", "setpos, setlobby", ""},
            {"/brooms maze q", "quit", "quit"},
            {"/brooms join m", "maze", "maze"},
            {"/brooms give c", "crystal", ""},
            {"/brooms give crystal B", "Bob", ""},
            {"/brooms maze setpos p", "pos1, pos2", ""},
            {"/brooms setpos 1 ~", "~", ""},
            {"/brooms maze setlobby 1 2 ~", "~", ""},
            {"/brooms maze wallheight 4 o", "open", ""},
            {"/brooms wallheight 4 c", "closed", ""},
            {"/brooms clonemaze d", "down", ""},
            {"/brooms maze clonemaze u", "up", ""},
        };
        for (String[] c : cases) {
            // The typed line is passed as the assertion message, so a failure names the case that
            // broke.
            assertEquals(List.of("tab: " + c[1]), said(host.run("@Ann tab " + c[0]), "Ann"), c[0]);
            assertEquals(List.of("tab: " + c[2]), said(host.run("@Bob tab " + c[0]), "Bob"), c[0]);
        }
    }
}
