/*
 * Tests of the arena and lobby commands (jobs 7 to 13 of shared/jobs.md): preview, save, edit,
 * delete, list, join and quit, run through the stand-in server.
 */
package me.quavotec.blockedrooms;

import static me.quavotec.blockedrooms.Host.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collection;

import org.bukkit.Chunk;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test starts its own server through start, optionally with extra config.yml lines, and stop
 * shuts it down afterwards, so every test must call start before it uses host.
 */
class LobbyTest {

    @TempDir
    File dir;
    /**
     * Set by start; stop relies on it being set, since every test calls start first.
     */
    private Host host;

    @AfterEach
    void stop() {
        // Stops the server after every test, as the end of input does, so no server is left
        // running into the next test.
        host.stop();
    }

    private void start(String config) throws IOException {
        // null leaves config.yml as the plugin writes it; any other text replaces the file with
        // config-version 2 followed by these lines.
        host = Host.start(dir, config);
    }

    private Material at(int x, int y, int z) {
        // Reads a block straight from the world named world, where every arena in these tests is
        // built.
        return host.server().getWorld("world").getBlockAt(x, y, z).getType();
    }

    private int tickets() {
        // Gives the chunks that the plugin holds tickets for in world; the map has no entry when
        // the plugin holds none, which counts as 0.
        Collection<Chunk> held = host.server().getWorld("world").getPluginChunkTickets().get(host.plugin());
        return held == null ? 0 : held.size();
    }

    private String arenaFile(String name) throws IOException {
        return Files.readString(new File(dir, "arenas/" + name + ".yml").toPath());
    }

    @Test
    void previewBuildsBothMazesOverTicksInTheConfiguredBlocks() throws IOException {
        // 0.5 milliseconds of work per tick spreads the build over many ticks, and the block names
        // set the materials of the floor, walls, roof and roof lights.
        start("maze:\n  millis-per-tick: 0.5\n  blocks:\n    floor: stone\n    wall: stone_bricks\n"
                + "    roof: glass\n    roof-light: glowstone\n");
        // preview needs a maze area, so it is refused until setpos has run.
        has(host.run("brooms create maze", "brooms maze preview"), "maze has no maze area yet");
        // The area spans 0 to 100 in x and z, 101 blocks, which covers chunks 0 to 6 on each axis:
        // the 7 x 7 = 49 chunks counted below.
        host.run("brooms setpos 0 64 0 100 64 100 world");
        has(host.run("brooms maze preview"), "[Console] Building both mazes of maze...");
        // Nothing is placed at once, while all 7 x 7 chunks of the area are held; one tick places only a part.
        assertEquals(Material.AIR, at(0, 64, 0));
        assertEquals(49, tickets());
        // A second preview during the build is refused with the seconds left; the pattern accepts
        // either 14 or 15.
        assertTrue(host.run("brooms maze preview").matches("(?s).*Wait 1[45] more seconds before building again.*"));
        host.run("wait 1");
        // After one step the first corner is placed, but the far corner 100 64 100 is still air,
        // so the build is split over ticks.
        assertEquals(Material.STONE, at(0, 64, 0));
        assertEquals(Material.AIR, at(100, 64, 100));
        // Finishing the build releases every chunk ticket.
        has(host.run("wait 1300"), "[Console] Both mazes of maze are built.");
        assertEquals(0, tickets());
        // The maze (floor 64, roof 69) and its clone 4 blocks above (floor 74, roof 79).
        for (int floor : new int[] {64, 74}) {
            // Layers of each maze: the floor at the floor y, walls 4 high on the next four layers,
            // and the roof above them at floor+5; the clone floor 74 is roof 69 + 1 + gap 4.
            assertEquals(Material.STONE, at(100, floor, 100));
            assertEquals(Material.STONE_BRICKS, at(0, floor + 1, 0));
            assertEquals(Material.STONE_BRICKS, at(100, floor + 4, 100));
            // Block 2, floor+1, 2 lies in a hallway rather than a wall, so it is air.
            assertEquals(Material.AIR, at(2, floor + 1, 2));
            assertEquals(Material.GLASS, at(1, floor + 5, 1));
            assertEquals(Material.GLOWSTONE, at(98, floor + 5, 98));
        }
        // y 72 lies in the empty gap, y 70 to 73, between the maze's roof and the clone's floor.
        assertEquals(Material.AIR, at(2, 72, 2));
    }

    @Test
    void saveListsWhatIsMissingThenOpensTheArena() throws IOException {
        start(null);
        // Both missing parts are named in one reply, each with the command that sets it.
        has(host.run("brooms create a", "brooms save a"),
                "a can't open yet. Missing: the maze area (/brooms a setpos), the lobby (/brooms a setlobby).");
        // At y 310 both mazes need y 310 to 325: two mazes of 4+2 layers plus the gap 4 make 16
        // layers, which goes past the top at 319; and 7 blocks per side give only (7-1)/4 = 1
        // cell, below the 2 x 2 needed.
        has(host.run("brooms setpos 0 310 0 6 310 6 world", "brooms setlobby 0 100 0 world", "brooms save a"),
                "Missing: room for both mazes (y 310 to 325) inside the world's height (-64 to 319): move the area"
                        + " or the clone maze, a bigger maze area (at least 2 x 2 cells).");
        // A refused save leaves the arena closed on disk.
        assertTrue(arenaFile("a").contains("enabled: false"));
        has(host.run("brooms setpos 0 64 0 20 64 20 world", "brooms save a", "brooms save b"),
                "[Console] a is saved and open for players.", "[Console] There is no arena named b.");
        // Only a successful save writes enabled: true.
        assertTrue(arenaFile("a").contains("enabled: true"));
        // Saving ended the editing, so a setting without a name has no arena.
        has(host.run("brooms minplayers 3"), "You aren't editing an arena.");
    }

    @Test
    void editClosesAnEmptyArenaAndTakesItForEditing() throws IOException {
        start(null);
        host.run(Host.ARENA);
        // Edit is refused while Alice is in maze.
        has(host.run("@Alice /brooms join maze", "brooms edit maze"),
                "[Console] Players are in maze; wait until it is empty.");
        // Once Alice quits, edit closes the arena and makes it the console's arena, so the bare
        // minplayers 3 goes to maze and Alice's join is refused.
        has(host.run("@Alice /brooms quit", "brooms edit maze", "brooms minplayers 3", "@Alice /brooms join maze"),
                "[Console] maze is closed for editing. /brooms save maze opens it again.",
                "[Console] maze now needs at least 3 players.", "[Alice] maze isn't open right now.");
        assertTrue(arenaFile("maze").contains("enabled: false"));
        // A second edit of a closed arena only takes it for editing again.
        has(host.run("brooms edit maze"), "maze is already closed for editing; you are editing it now.");
    }

    @Test
    void deleteRemovesAnEmptyArenaAndTurnsProxyModeOff() throws IOException {
        start(null);
        host.run(Host.ARENA);
        // create other makes other the console's arena; the bare minplayers below checks that this
        // is cleared when other is deleted.
        host.run("brooms create other");
        has(host.run("@Alice /brooms join maze", "brooms delete maze"),
                "[Console] Players are in maze; wait until it is empty.");
        // Enabling proxy mode names maze in config.yml, so deleting maze below has to clear it.
        host.run("@Alice /brooms quit", "brooms proxy maze enable");
        has(host.run("brooms delete other", "brooms minplayers 3"), "[Console] Deleted arena other.",
                "You aren't editing an arena.");
        assertEquals("maze", host.plugin().getConfig().getString("proxy.arena"));
        // After both deletions, list finds no arena and the name maze is no longer known.
        has(host.run("brooms delete maze", "brooms list", "brooms maze info"), "[Console] Deleted arena maze.",
                "[Console] There are no arenas yet.", "Unknown command or arena.");
        assertFalse(new File(dir, "arenas/maze.yml").exists());
        // The cleared proxy arena is written to config.yml on disk as an empty string, and is read
        // back here from the file itself.
        assertEquals("", YamlConfiguration.loadConfiguration(new File(dir, "config.yml")).getString("proxy.arena"));
    }

    @Test
    void listShowsEveryArenaWithStateAndPlayers() throws IOException {
        start(null);
        host.run(Host.ARENA);
        // b is still being edited after create and holds nobody; maze, with Alice and Bob, has
        // reached its default minimum of 2 and is starting, both out of the default maximum 8.
        has(host.run("brooms create b", "@Alice /brooms join maze", "@Bob /brooms join maze", "brooms list"),
                "[Console] Arenas:\n[Console] - b editing 0/8\n[Console] - maze starting 2/8");
    }

    @Test
    void joinPreparesThePlayerAndRefusesWhatItMust() throws IOException {
        // A 1-second countdown and no cooldown keep the game start within the waits below.
        start("lobby:\n  countdown-seconds: 1\nmaze:\n  cooldown-seconds: 0\n");
        host.run(Host.ARENA);
        // A maximum of 2 makes the third joiner, Carol, find maze full; Alice is moved to y 64 and
        // given a diamond so the changes made by joining can be seen.
        host.run("brooms edit maze", "brooms maxplayers 2", "brooms save maze", "@Alice goto 5 64 5");
        Player alice = host.player("Alice");
        alice.getInventory().setItem(0, new ItemStack(Material.DIAMOND));
        // Without a name the only open arena is joined.
        has(host.run("@Alice /brooms join"), "[Alice] Alice joined the game (1/2).");
        // Joining empties the inventory, sets adventure mode, jump strength 0 and max health 1,
        // and moves Alice to the lobby at y 100.
        assertEquals(GameMode.ADVENTURE, alice.getGameMode());
        assertTrue(alice.getInventory().getItem(0) == null || alice.getInventory().getItem(0).isEmpty());
        assertEquals(0.0, alice.getAttribute(Attribute.JUMP_STRENGTH).getValue());
        assertEquals(1.0, alice.maxHealth());
        assertEquals(100.0, alice.getLocation().getY());
        // Bob's bare arena name joins rather than showing info because he isn't an admin, and as
        // the second player he reaches the minimum and starts the countdown.
        has(host.run("@Alice /brooms join maze", "@Bob /brooms maze", "@Carol /brooms join maze", "brooms join maze"),
                "[Alice] You are already in a game.", "[Bob] Enough players! The game starts in 1 seconds.",
                "[Carol] maze is full.", "[Console] Only a player can do that.");
        has(host.run("wait 40"), "[Alice] Go!");
        // Once the game runs, maze takes no new players, and list shows it playing with 2 of 2.
        has(host.run("@Carol /brooms join maze", "brooms list"), "[Carol] A game is already running in maze",
                "- maze playing 2/2");
        host.run("brooms create b", "brooms setpos 0 64 40 20 64 60 world", "brooms setlobby 0 100 40 world",
                "brooms save b");
        // With arena b saved as well, a bare join no longer picks one and asks for the name.
        has(host.run("@Carol /brooms join", "@Carol /brooms join nope"), "[Carol] Usage: /brooms join <arena>",
                "[Carol] There is no arena named nope.");
        // Closing b for editing leaves maze as the only choice again, so the bare join reaches
        // maze and is refused because its game is running.
        has(host.run("brooms edit b", "@Carol /brooms join b", "@Carol /brooms join"),
                "[Carol] b isn't open right now.",
                "[Carol] A game is already running in maze");
        // None of Carol's attempts put her in an arena.
        assertNull(host.plugin().arenas().arenaOf(host.player("Carol")));
    }

    @Test
    void quitRestoresThePlayerAndStopsTheCountdown() throws IOException {
        start(null);
        host.run(Host.ARENA);
        // Two players reach the default minimum, and wait 40 lets the countdown run.
        host.run("@Alice /brooms join maze", "@Bob /brooms join maze", "wait 40");
        Player alice = host.player("Alice");
        Player bob = host.player("Bob");
        // Alice's level reads 28 during the countdown and drops to 0 once it stops below.
        assertEquals(28, alice.getLevel());
        has(host.run("@Bob /brooms leave"), "[Alice] Bob left the game (1/8).",
                "[Alice] Not enough players; the countdown stopped.");
        assertEquals(0, alice.getLevel());
        // With only Alice left, the countdown doesn't start again.
        assertFalse(host.run("wait 100").contains("The game starts"));
        // Quitting gives Bob back the state saved when he joined: survival mode, y 64, max health
        // 20 and jump strength 0.42.
        assertEquals(GameMode.SURVIVAL, bob.getGameMode());
        assertEquals(64.0, bob.getLocation().getY());
        assertEquals(20.0, bob.maxHealth());
        assertEquals(0.42, bob.getAttribute(Attribute.JUMP_STRENGTH).getValue(), 1e-9);
        // Quitting again, or quitting from the console, is answered with a refusal.
        has(host.run("@Bob /brooms quit", "brooms quit"), "[Bob] You aren't in a game.",
                "[Console] Only a player can do that.");
    }
}
