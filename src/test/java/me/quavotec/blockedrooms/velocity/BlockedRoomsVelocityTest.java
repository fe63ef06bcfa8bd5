/*
 * Tests BlockedRoomsVelocity (job 29: return to the previous server) through the stand-in proxy,
 * started as its main starts it: the plug-in is loaded from velocity-plugin.json and driven by input
 * lines, and the assertions are on what the proxy prints.
 */
package me.quavotec.blockedrooms.velocity;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import standin.velocity.StandInProxy;

class BlockedRoomsVelocityTest {

    /**
     * Starts a stand-in proxy with these servers (its try list), plays the lines, and returns what the
     * proxy printed for the last line.
     */
    private static List<String> lastLineOutput(String servers, String... lines) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        StandInProxy proxy = new StandInProxy(List.of(servers.split(" ")), new PrintStream(bytes, true, StandardCharsets.UTF_8));
        proxy.start();
        for (String line : Arrays.copyOf(lines, lines.length - 1)) proxy.handle(line);
        int before = bytes.size();
        proxy.handle(lines[lines.length - 1]);
        return bytes.toString(StandardCharsets.UTF_8).substring(before).lines().toList();
    }

    /** The recorded server wins over the try list, and the new backend gets the channel announced. */
    @Test
    void returnSendsThePlayerBackToTheServerTheyCameFrom() throws Exception {
        assertEquals(List.of(
                "Steve -> hub",
                "to hub via Steve: minecraft:register \"brooms:proxy\"",
                "brooms:proxy from game (server): forward result handled"),
                lastLineOutput("lobby game hub", "Steve connect hub", "Steve connect game", "Steve send brooms:proxy return"));
    }

    @Test
    void withoutARecordTheFirstOtherServerOfTheTryListIsUsed() throws Exception {
        assertEquals("Steve -> lobby",
                lastLineOutput("lobby game", "Steve connect game", "Steve send brooms:proxy return").getFirst());
    }

    /** Reconnecting to game records game as the previous server, which is the current one. */
    @Test
    void aRecordNamingTheCurrentServerIsPassedOver() throws Exception {
        assertEquals("Steve -> lobby",
                lastLineOutput("lobby game", "Steve connect game", "Steve connect game", "Steve send brooms:proxy return").getFirst());
    }

    @Test
    void withNoOtherServerThePlayerIsDisconnected() throws Exception {
        assertEquals(List.of(
                "Steve disconnected: Thanks for playing!",
                "brooms:proxy from game (server): forward result handled"),
                lastLineOutput("game", "Steve connect game", "Steve send brooms:proxy return"));
    }

    @Test
    void aReturnFromTheClientIsConsumedAndIgnored() throws Exception {
        assertEquals(List.of("brooms:proxy from Steve (client): forward result handled"),
                lastLineOutput("lobby game", "Steve connect lobby", "Steve connect game", "Steve client brooms:proxy return"));
    }

    /** Without a text the payload is empty, too short for readUTF. */
    @Test
    void aMalformedPayloadIsDropped() throws Exception {
        assertEquals(List.of("brooms:proxy from game (server): forward result handled"),
                lastLineOutput("lobby game", "Steve connect lobby", "Steve connect game", "Steve send brooms:proxy"));
    }
}
