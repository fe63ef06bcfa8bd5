/*
 * Tests of what the plug-in keeps for players and of network mode (jobs 23 to 27 of
 * shared/jobs.md): sidebars, player snapshots, /brooms give, /brooms proxy and proxy mode, run
 * through the stand-in server.
 */
package me.quavotec.blockedrooms;

import static me.quavotec.blockedrooms.Host.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlayersAndProxyTest {

    /**
     * Config text with a one-second lobby countdown and a zero maze cooldown, for tests that need
     * a game to start soon after two players join.
     */
    private static final String QUICK = "lobby:\n  countdown-seconds: 1\nmaze:\n  cooldown-seconds: 0\n";

    @TempDir
    File dir;
    private Host host;

    @AfterEach
    void stop() {
        host.stop();
    }

    private void start(String config) throws IOException {
        host = Host.start(dir, config);
    }

    private void restart(String config) throws IOException {
        // Stops the running host before starting another on the same folder, so arenas saved under
        // dir carry over while the new config text applies; maze is still joinable after the
        // restart below.
        host.stop();
        start(config);
    }

    private File snapshot(Player player) {
        // Path of a player's saved state, keyed by UUID under the data folder; tests check that it
        // exists during a game and is deleted once restored.
        return new File(dir, "snapshots/" + player.getUniqueId() + ".yml");
    }

    @Test
    void sidebarShowsOutsideLobbyAndGame() throws IOException {
        // A three-second countdown: at 20 ticks a second, "wait 20" after Bob joins leaves 2s on
        // the board, and "wait 60" runs out the count and starts round one.
        start("lobby:\n  countdown-seconds: 3\nmaze:\n  cooldown-seconds: 0\n");
        host.run(Host.ARENA);
        has(host.run("@Alice look"), "[Alice] sidebar: Blocked Rooms\n[Alice]   No game yet.",
                "[Alice]   /brooms join maze");
        has(host.run("@Alice /brooms join maze", "@Alice look"), "[Alice]   Arena: maze\n[Alice]   Players: 1/8",
                "[Alice]   Waiting for 1 more");
        // Alice's board is redrawn by the once-a-second refresh after Bob joins.
        has(host.run("@Bob /brooms join maze", "wait 20", "@Alice look"), "[Alice]   Players: 2/8",
                "[Alice]   Starting in 2s");
        // Nine rounds shown means the default round count applies, since this config sets none.
        has(host.run("wait 60", "@Alice look"), "[Alice]   Round: 1/9", "[Alice]   Standing: 2", "[Alice]   Points: ");
        String out = host.run("@Alice /brooms quit", "@Alice look");
        has(out, "[Alice]   No game yet.");
        assertFalse(out.contains("Points:"), out);

        // With show-outside-games off, the board appears only while Alice is in a lobby or game.
        restart("sidebar:\n  show-outside-games: false\n");
        assertFalse(host.run("@Alice look").contains("sidebar:"));
        has(host.run("@Alice /brooms join maze", "@Alice look"), "[Alice]   Arena: maze");
        assertFalse(host.run("@Alice /brooms quit", "@Alice look").contains("sidebar:"));
    }

    @Test
    void snapshotGivesBackWhatThePlayerHadOnQuit() throws IOException {
        start(null);
        host.run(Host.ARENA);
        host.run("@Alice goto 5 70 5 90 10");
        Player alice = host.player("Alice");
        alice.setGameMode(GameMode.CREATIVE);
        alice.getInventory().setItem(4, new ItemStack(Material.DIAMOND, 3));
        alice.setLevel(7);
        alice.setFoodLevel(12);
        alice.setAllowFlight(true);
        alice.setFlying(true);
        // Amplifier 1 for 600 ticks is what the look output reports as "speed 2 for 30s".
        alice.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 600, 1));
        host.run("@Alice /brooms join maze");
        // Joining writes the snapshot and clears effects; quitting puts back location, mode,
        // items, food, level, flight and effects, then deletes the file.
        assertTrue(snapshot(alice).exists());
        assertTrue(alice.getActivePotionEffects().isEmpty());
        has(host.run("@Alice /brooms quit", "@Alice look"), "[Alice] at 5.00 70.00 5.00 in world, yaw 90 pitch 10",
                "[Alice] creative, health 20.0/20.0, food 12, level 7", "4 diamond x3", "effects: speed 2 for 30s");
        assertTrue(alice.isFlying());
        assertFalse(snapshot(alice).exists());
    }

    @Test
    void snapshotLeftOnDiskIsRestoredOnTheNextJoin() throws IOException {
        start(null);
        host.run(Host.ARENA);
        host.run("@Alice goto 5 70 5");
        Player alice = host.player("Alice");
        alice.setGameMode(GameMode.CREATIVE);
        alice.getInventory().setItem(4, new ItemStack(Material.DIAMOND, 3));
        host.run("@Alice /brooms join maze");
        // A crash: the server goes without disabling the plug-in, and a new one starts on the folder.
        host = new Host(dir);
        // The new host finds the leftover file and restores it when Alice next shows up, then
        // removes it.
        has(host.run("@Alice look"), "[Alice] at 5.00 70.00 5.00 in world", "[Alice] creative", "4 diamond x3");
        assertFalse(snapshot(alice).exists());
    }

    @Test
    void giveTaggedItemsIntoTheHotbar() throws IOException {
        start(null);
        // Alice needs op to use give; slot 0 is filled so the items land in the first empty hotbar
        // slots, 1 and 2.
        host.run("@Alice look", "op Alice");
        Player alice = host.player("Alice");
        alice.getInventory().setItem(0, new ItemStack(Material.DIAMOND));
        // The console names the target in lower case, which still finds Alice.
        has(host.run("@Alice /brooms give crystal", "brooms give totem alice"),
                "[Alice] Gave Speed Crystal II to Alice.",
                "[Console] Gave Totem to Alice.");
        ItemStack crystal = alice.getInventory().getItem(1);
        assertEquals(Material.SUGAR, crystal.getType());
        assertEquals("crystal", crystal.getItemMeta().getPersistentDataContainer()
                .get(new NamespacedKey("brooms", "item"), PersistentDataType.STRING));
        assertEquals(Material.TOTEM_OF_UNDYING, alice.getInventory().getItem(2).getType());
        // In order: an unknown item gets the usage listing every item, the console gets refused
        // without a target, an unknown player gets the two-argument usage, and Bob lacks
        // permission.
        has(host.run("brooms give wand Alice", "brooms give totem", "brooms give totem Nobody",
                "@Bob /brooms give totem"),
                "[Console] Usage: /brooms give <crystal|energy-shot|teleporter|revive|totem|wooden-sword|backshroom>"
                        + " [player]",
                "[Console] Only a player can do that.", "[Console] Usage: /brooms give <item> <online player>",
                "[Bob] You don't have permission to do that.");
        // Fills slots 3 to 8, so with 0 to 2 taken the hotbar is full and the give must leave slot
        // 8 untouched.
        for (int slot = 3; slot < 9; slot++) {
            alice.getInventory().setItem(slot, new ItemStack(Material.DIAMOND));
        }
        has(host.run("brooms give revive Alice"), "[Console] Alice's hotbar is full.");
        assertEquals(Material.DIAMOND, alice.getInventory().getItem(8).getType());
    }

    @Test
    void proxyCommandPointsAtOneArenaAndSavesIt() throws IOException {
        start(null);
        host.run(Host.ARENA);
        host.run("brooms create b");
        File config = new File(dir, "config.yml");
        // Enabling saves the arena name under proxy.arena in config.yml.
        has(host.run("brooms proxy maze enable", "brooms maze info"),
                "[Console] Proxy mode on: players who connect go into maze.", "[Console] Proxy mode: on");
        assertEquals("maze", YamlConfiguration.loadConfiguration(config).getString("proxy.arena"));
        // Only one arena may hold proxy mode, disable is refused for an arena it isn't on, and
        // unknown arenas or actions are rejected.
        has(host.run("brooms proxy b enable", "brooms proxy b disable", "brooms proxy nope enable",
                "brooms proxy maze sideways"),
                "[Console] Proxy mode already points at maze; disable it there first.",
                "[Console] Proxy mode isn't on for b.", "[Console] There is no arena named nope.",
                "[Console] Usage: /brooms proxy <arena> <enable|disable>");
        // The arena name matches regardless of case, and disabling saves an empty proxy.arena.
        has(host.run("brooms proxy MAZE disable"), "[Console] Proxy mode is off.");
        assertEquals("", YamlConfiguration.loadConfiguration(config).getString("proxy.arena"));
    }

    @Test
    void proxyModeJoinsPlayersAndSendsThemBackWhenTheyLeave() throws IOException {
        start(null);
        host.run(Host.ARENA);
        // Dave is op, and below he is not put into any arena on connecting.
        host.run("brooms proxy maze enable", "op Dave");
        // Alice is joined on the tenth tick, not before.
        assertFalse(host.run("@Alice register brooms:proxy", "wait 9").contains("Alice joined the game ("));
        has(host.run("wait 1"), "[Alice] Alice joined the game (1/8).");
        host.run("@Dave look", "wait 20");
        assertNull(host.plugin().arenas().arenaOf(host.player("Dave")));
        // Leaving in proxy mode sends "return" on the plug-in's channel instead of keeping the
        // player here.
        has(host.run("@Alice /brooms quit"), "[Alice] plugin message on brooms:proxy: return");
        // Bob's connection registers the channel only after four tries; the fifth sends him back.
        host.run("@Bob look", "wait 10");
        assertFalse(host.run("@Bob /brooms quit", "wait 30", "@Bob register brooms:proxy").contains("plugin message"));
        has(host.run("wait 10"), "[Bob] plugin message on brooms:proxy: return");
        // Once sent back, Bob gets nothing more in the next 100 ticks.
        assertFalse(host.run("wait 100").contains("Bob"));
    }

    @Test
    void proxyModeSendsRefusedPlayersBackOrAway() throws IOException {
        start(QUICK);
        host.run(Host.ARENA);
        // Max players 2 and two joins fill maze before anyone connects through the proxy.
        host.run("brooms edit maze", "brooms maxplayers 2", "brooms save maze", "brooms proxy maze enable",
                "@Alice /brooms join maze", "@Bob /brooms join maze");
        // Carol has the channel, so the full arena sends her back with "return".
        has(host.run("@Carol register brooms:proxy", "wait 10"), "[Carol] maze is full.",
                "[Carol] plugin message on brooms:proxy: return");
        has(host.run("wait 40"), "[Alice] Go!");
        has(host.run("@Dan look", "wait 10"), "[Dan] A game is already running in maze. Sending you back...");
        // Dan never registers the channel: the message comes within 10 ticks, nothing for 49 more,
        // and on the next tick he is kicked and gone.
        assertFalse(host.run("wait 49").contains("[Dan]"));
        has(host.run("wait 1"),
                "[Dan] kicked: Thanks for playing Blocked Rooms! There was no server to send you back to.");
        assertNull(host.player("Dan"));

        // proxy.arena names an arena that doesn't exist; with a fallback server set, Erin is sent
        // there over the BungeeCord channel and stays online instead of being kicked.
        restart("proxy:\n  arena: ghost\n  fallback-server: lobby\n");
        has(host.run("@Erin look", "wait 60"), "[Erin] ghost isn't open right now. Sending you back...",
                "[Erin] plugin message on BungeeCord: Connect lobby");
        assertNotNull(host.player("Erin"));
    }
}
