/*
 * Tests jobs 1 (start and stop), 2 (config migration) and 3 (help) through the stand-in server,
 * with the rules they rest on: the start-up warning for an enabled but incomplete arena, and which
 * config files are upgraded and which are left alone.
 */
package me.quavotec.blockedrooms;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartAndConfigTest {

    @TempDir
    File dir;

    private static List<String> said(String out, String who) {
        return out.lines().filter(line -> line.startsWith("[" + who + "] ")).toList();
    }

    private Path write(String path, String text) throws IOException {
        Path file = dir.toPath().resolve(path);
        Files.createDirectories(file.getParent());
        return Files.writeString(file, text);
    }

    /** Job 1: the bundled config is written, the loop ticks games then sidebars, disable ends the games, enable resets players online, arenas reload. */
    @Test
    void startRunsTheLoopAndStopEndsGames() throws IOException {
        Host host = new Host(dir);
        try (InputStream bundled = BlockedRooms.class.getClassLoader().getResourceAsStream("config.yml")) {
            assertArrayEquals(bundled.readAllBytes(), Files.readAllBytes(dir.toPath().resolve("config.yml")));
        }
        host.run(Host.ARENA);
        String out = host.run("@Alice /brooms join maze", "@Bob /brooms join maze", "wait 200", "@Alice look",
                "spawn skeleton 5 65 5");
        assertTrue(out.contains("[Alice] The game starts in 20s."), out);
        // The sidebar shows the count the game reached in the same second.
        assertTrue(out.contains("[Alice]   Starting in 20s"), out);
        assertTrue(out.contains("the spawn was cancelled"), out);
        // A reload ends the game and resets the players still online: each has a sidebar at once.
        String reloaded = host.run("reload", "@Alice look");
        assertTrue(reloaded.contains("[Alice] survival, health 20.0/20.0"), reloaded);
        assertTrue(reloaded.contains("[Alice] sidebar: "), reloaded);
        host.stop();
        String after = host.run("@Alice look");
        assertTrue(after.contains("[Alice] at 0.00 64.00 0.00 in world"), after);
        assertTrue(after.contains("[Alice] survival, health 20.0/20.0"), after);
        assertFalse(after.contains("sidebar"), after);
        assertEquals(List.of("[Console] Arenas:", "[Console] - maze waiting 0/8"),
                said(new Host(dir).run("brooms list"), "Console"));
    }

    /** An enabled arena that lacks settings is loaded with a warning; a disabled or complete one without. */
    @Test
    void enabledButIncompleteArenaIsWarnedAboutAtStart() throws IOException {
        new Host(dir).run(Host.ARENA);
        write("arenas/broken.yml", "enabled: true\nmin-players: 9\n");
        write("arenas/draft.yml", "enabled: false\n");
        Host server = new Host(dir);
        List<String> warnings = server.started().lines().filter(line -> line.contains("WARNING")).toList();
        assertEquals(List.of("[BlockedRooms] WARNING: Arena broken can't open: missing [the maze area "
                + "(/brooms broken setpos), the lobby (/brooms broken setlobby), min players at most max players]"),
                warnings);
        assertTrue(server.started().contains("[BlockedRooms] INFO: Loaded 3 arena(s)."), server.started());
    }

    /** Job 2: a config without config-version is upgraded, saved and read by the settings. */
    @Test
    void configWithoutVersionIsUpgradedAndSaved() throws IOException {
        Path file = write("config.yml", """
                game:
                  rounds: 5
                millet-puffs:
                  big-chance: 0.03
                # old words
                monsters:
                  sight-range: 10.0
                barrels:
                  items:
                    swiftness:
                      price: 10
                    # my totem
                    totem:
                      price: 7
                    backshroom:
                      price: 99
                """);
        Host server = new Host(dir);
        assertTrue(server.started().contains("[BlockedRooms] INFO: Updated config.yml to config-version 2."), server.started());
        assertEquals(0.02, server.plugin().settings().pickups().bigPuffChance());
        YamlConfiguration saved = YamlConfiguration.loadConfiguration(file.toFile());
        assertEquals(2, saved.getInt("config-version"));
        assertEquals(List.of("Version of this file's layout; the plugin upgrades older files itself. Don't change it."),
                saved.getComments("config-version"));
        assertEquals(0.02, saved.getDouble("millet-puffs.big-chance"));
        assertEquals(5, saved.getInt("game.rounds"));
        assertEquals(10.0, saved.getDouble("monsters.sight-range"));
        assertNull(saved.get("barrels.items.swiftness"));
        assertEquals(List.of("price", "weight", "level", "seconds"),
                List.copyOf(saved.getConfigurationSection("barrels.items.crystal").getKeys(false)));
        assertEquals(20, saved.getInt("barrels.items.crystal.price"));
        assertEquals(List.of("Speed for a while; level is the Speed level."), saved.getComments("barrels.items.crystal"));
        // A backshroom section the user has is kept as it is.
        assertEquals(List.of("price"), List.copyOf(saved.getConfigurationSection("barrels.items.backshroom").getKeys(false)));
        assertEquals(99, saved.getInt("barrels.items.backshroom.price"));
        assertEquals(7, saved.getInt("barrels.items.totem.price"));
        assertEquals(List.of("Held in the main hand, saves the player from one catch and knocks out the monster."),
                saved.getComments("barrels.items.totem"));
        assertEquals(List.of("Monsters: skeletons, mimics (wearing a player's skin) and armour stands (frozen while watched)."),
                saved.getComments("monsters"));
    }

    /** Version 1 is upgraded too but keeps a big-chance the user chose; a current file is not rewritten. */
    @Test
    void versionOneIsUpgradedAndCurrentIsLeftAlone() throws IOException {
        Path file = write("config.yml", "config-version: 1\nmillet-puffs:\n  big-chance: 0.05\n");
        new Host(dir).stop();
        YamlConfiguration saved = YamlConfiguration.loadConfiguration(file.toFile());
        assertEquals(2, saved.getInt("config-version"));
        assertEquals(0.05, saved.getDouble("millet-puffs.big-chance"));
        assertEquals(3, saved.getInt("barrels.items.crystal.weight"));

        String current = "config-version: 2\nmillet-puffs: {big-chance: 0.03}\nbarrels: {items: {swiftness: {price: 10}}}\n";
        write("config.yml", current);
        Host server = new Host(dir);
        assertFalse(server.started().contains("Updated config.yml"), server.started());
        assertEquals(0.03, server.plugin().settings().pickups().bigPuffChance());
        server.stop();
        assertEquals(current, Files.readString(file));
    }

    /** Job 3: help (and bare /brooms) lists the player lines, and the admin lines only with brooms.admin. */
    @Test
    void helpShowsAdminLinesOnlyToAdmins() {
        Host host = new Host(dir);
        List<String> player = List.of("[Bob] Blocked Rooms commands", "[Bob] /brooms join [arena] - join a game's lobby",
                "[Bob] /brooms quit - leave the lobby or game", "[Bob] /brooms list - arenas");
        assertEquals(player, said(host.run("@Bob /brooms help"), "Bob"));
        assertEquals(player, said(host.run("@Bob /brooms"), "Bob"));
        List<String> admin = said(host.run("op Ann", "@Ann /brooms"), "Ann");
        assertEquals(16, admin.size(), admin.toString());
        assertEquals(admin, said(host.run("@Ann /brooms help"), "Ann"));
        assertTrue(admin.contains("[Ann] /brooms give <item> [player] - a barrel item, for testing"), admin.toString());
        assertEquals(16, said(host.run("brooms help"), "Console").size());
    }
}
