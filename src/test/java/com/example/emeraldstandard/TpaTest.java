/*
 * Checks the teleport request commands through console lines: /tpa sends a request, the target
 * answers with /tpaccept or /tpdeny, and accepting moves the requester to the target's location.
 * Each test starts with alice, bob and carol online, and the replies are matched in the printed
 * output, where each message a player gets starts with the player's name in brackets.
 */
package com.example.emeraldstandard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Location;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TpaTest extends ServerTest {
    @BeforeEach
    void players() throws Exception {
        run("join alice", "join bob", "join carol");
    }

    private Location at(String who) {
        return server.getPlayerExact(who).getLocation();
    }

    @Test
    void acceptedRequestMovesTheRequesterToTheTarget() throws Exception {
        assertTrue(run("alice /tpa bob").contains("[bob] alice wants to teleport to you."));
        run("bob /tpaccept");
        assertEquals(at("bob"), at("alice"));
    }

    @Test
    void requestsFromSeveralPlayersAreAnsweredByName() throws Exception {
        // bob holds two requests at once, so the name given to /tpdeny or /tpaccept picks which
        // request to answer.
        run("carol /tpa bob", "alice /tpa bob");
        assertTrue(run("bob /tpdeny carol").contains("[carol] bob denied your teleport request."));
        run("bob /tpaccept alice");
        assertEquals(at("bob"), at("alice"));
        assertNotEquals(at("bob"), at("carol"));
    }

    @Test
    void unansweredRequestExpires() throws Exception {
        // The restart leaves no one online, so alice and bob join again before the request.
        restartWith("timeoutSeconds: 60", "timeoutSeconds: 2");
        run("join alice", "join bob", "alice /tpa bob");
        // At the usual 20 ticks a second, 30 ticks are under the 2-second timeout and 40 are past
        // it.
        server.tick(30);
        assertFalse(out.toString().contains("expired"));
        server.tick(10);
        assertTrue(out.toString().contains("[alice] Your teleport request expired.\n[bob] The teleport request from alice expired."));
        assertTrue(run("bob /tpaccept").contains("You have no pending teleport requests."));
        assertNotEquals(at("bob"), at("alice"));
    }

    @Test
    void mistakesGetMessages() throws Exception {
        // A console line run as console gets "Players only.", and completing "c" after /tpa offers
        // carol alone.
        String said = run("alice /tpa", "alice /tpa dave", "alice /tpa alice", "alice /tpaccept", "console /tpa bob", "alice tab /tpa c");
        assertTrue(said.contains("Usage: /tpa <player>"));
        assertTrue(said.contains("dave is not online."));
        assertTrue(said.contains("You can't teleport to yourself."));
        assertTrue(said.contains("You have no pending teleport requests."));
        assertTrue(said.contains("\nPlayers only."));
        assertTrue(said.contains("Completions: [carol]"));
    }
}
