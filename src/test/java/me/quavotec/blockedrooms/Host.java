/*
 * Test helper: the stand-in server as its start runs it (same plug-in loading, console lines,
 * events and ticks), with what it prints captured so a test can read the output of each line.
 */
package me.quavotec.blockedrooms;

import java.io.ByteArrayOutputStream;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.Server;
import org.bukkit.entity.Player;

import standin.paper.StandInServer;

public final class Host {

    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final StandInServer standIn;
    private final String started;

    /** Starts a server whose plug-in keeps its files in the given folder. */
    public Host(File dataFolder) {
        standIn = new StandInServer(dataFolder, new PrintStream(bytes, true, StandardCharsets.UTF_8));
        started = bytes.toString(StandardCharsets.UTF_8);
    }

    /** What enabling the plug-in printed. */
    public String started() {
        return started;
    }

    /** Runs console lines and returns what they printed. */
    public String run(String... lines) {
        bytes.reset();
        for (String line : lines) {
            standIn.handle(line);
        }
        return bytes.toString(StandardCharsets.UTF_8);
    }

    /** Stops the server as the start does at the end of its input, returning what that printed. */
    public String stop() {
        bytes.reset();
        standIn.stop();
        return bytes.toString(StandardCharsets.UTF_8);
    }

    public Server server() {
        return standIn.server();
    }

    public BlockedRooms plugin() {
        return (BlockedRooms) standIn.plugin();
    }

    /** An online player, or null. */
    public Player player(String name) {
        return server().getPlayerExact(name);
    }

    /** Starts a server whose config.yml holds these lines besides the defaults (null: as it is). */
    public static Host start(File dataFolder, String config) throws IOException {
        if (config != null) {
            Files.writeString(new File(dataFolder, "config.yml").toPath(), "config-version: 2\n" + config);
        }
        return new Host(dataFolder);
    }

    /** Fails unless the output holds every text. */
    public static void has(String out, String... texts) {
        for (String text : texts) {
            assertTrue(out.contains(text), () -> "no '" + text + "' in:\n" + out);
        }
    }

    /** Lines that set up an enabled arena "maze": 5 x 5 cells at y 64, lobby at 0 100 0, 2 to 8 players. */
    public static final String[] ARENA = {
        "brooms create maze",
        "brooms setpos 0 64 0 20 64 20 world",
        "brooms setlobby 0 100 0 world",
        "brooms save maze",
    };
}
