/*
 * Drives the market through console lines in the test server and checks chat replies, bank
 * balances and inventory counts. Each test starts with alice and bob holding $100 each from four
 * deposited emeralds, and bob also holding 20 diamonds. The trade helper takes the GUI path: open
 * /market, click slot 11, type the item, click an action slot, then answer the prompts in order.
 * The tests cover instant trades against resting orders, fills at a better price, goods and money
 * held by open orders, cancelling, delivery to an offline buyer, the fixed emerald price, rejected
 * input and a restart.
 */
package com.example.emeraldstandard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MarketTest extends ServerTest {
    /**
     * Slots of the action buttons in an item's market view, passed as the slot argument of trade.
     */
    private static final int BUY_NOW = 10, SELL_NOW = 12, PLACE_BUY = 14, PLACE_SELL = 16;

    @BeforeEach
    void players() throws Exception {
        // Depositing four emeralds gives a $100 balance, as the later $100 checks show, so one
        // emerald is worth $25.
        run("join alice", "join bob", "alice give EMERALD 4", "bob give EMERALD 4", "alice /bank deposit emeralds",
                "bob /bank deposit emeralds", "bob give DIAMOND 20");
    }

    /** Opens /market, chooses the item in chat, clicks a button of its view and answers the prompts. */
    private String trade(String who, String item, int slot, Object... answers) throws Exception {
        // Placed orders take two answers, quantity then price; instant trades take the quantity
        // only.
        List<String> lines = new ArrayList<>(List.of(who + " /market", who + " click 11", who + " chat " + item, who + " click " + slot));
        for (Object a : answers) lines.add(who + " chat " + a);
        // run clears the output first, so the result holds only what this one trade printed.
        return run(lines.toArray(String[]::new));
    }

    private String balance(String who) throws Exception {
        // With (?s) the greedy .* crosses line breaks and removes everything up to the last
        // "Balance: ", leaving a value such as "$88.0".
        return run(who + " /balance").replaceAll("(?s).*Balance: ", "").trim();
    }

    @Test
    void restingSellOrderIsBoughtAtItsPrice() throws Exception {
        // Placing the order takes the 10 diamonds from bob at once, so 20 become 10.
        assertTrue(trade("bob", "DIAMOND", PLACE_SELL, 10, 3).contains("Sell order placed."));
        assertEquals(10, count("bob", Material.DIAMOND));
        // The item name is typed in lower case here and is still found.
        assertTrue(run("alice /market", "alice click 11", "alice chat diamond", "alice view").contains("Best ask: $3.0"));
        // Four diamonds at the $3 ask cost $12: alice goes from 100 to 88 and bob from 100 to 112.
        assertTrue(trade("alice", "DIAMOND", BUY_NOW, 4).contains("Bought."));
        assertEquals(4, count("alice", Material.DIAMOND));
        assertEquals("$88.0", balance("alice"));
        assertEquals("$112.0", balance("bob"));
        // Clicks in market views are cancelled, so no icon ends up in an inventory.
        assertEquals(0, count("alice", Material.COMPASS) + count("alice", Material.GREEN_WOOL));
    }

    @Test
    void buyOrderFillsAndReachesAnOfflineBuyerOnJoin() throws Exception {
        // Buying 5 at $2 holds $10 at once, so alice shows $90 before any seller appears.
        trade("alice", "DIAMOND", PLACE_BUY, 5, 2);
        assertEquals("$90.0", balance("alice"));
        run("quit alice");
        // bob sells into the resting bid while alice is offline and gets 5 × $2 = $10.
        assertTrue(trade("bob", "DIAMOND", SELL_NOW, 5).contains("Sold."));
        assertEquals("$110.0", balance("bob"));
        assertTrue(run("join alice").contains("Market delivery: 5 DIAMOND."));
        assertEquals(5, count("alice", Material.DIAMOND));
        // A second rejoin prints no delivery, so each delivery is handed over once.
        assertFalse(run("quit alice", "join alice").contains("Market delivery"));
    }

    @Test
    void buyLimitAboveTheAskFillsAtTheAskAndRefundsTheRest() throws Exception {
        trade("bob", "DIAMOND", PLACE_SELL, 4, 1.5);
        // The $5 limit meets the $1.5 ask, so alice pays 4 × 1.5 = 6 and keeps 94, not the $20 her
        // limit would cost.
        trade("alice", "DIAMOND", PLACE_BUY, 4, 5);
        assertEquals("$94.0", balance("alice"));
        assertEquals(4, count("alice", Material.DIAMOND));
        // Slot 15 lists her own orders; the output stops at that heading, so the filled buy left
        // nothing resting.
        assertTrue(run("alice /market", "alice click 15", "alice view").endsWith("Orders\n"));
    }

    @Test
    void cancellingGivesBackWhatIsLeft() throws Exception {
        // A bid of $1 and an ask of $9 don't cross, so both orders rest, holding $3 and 6
        // diamonds.
        trade("alice", "DIAMOND", PLACE_BUY, 3, 1);
        trade("bob", "DIAMOND", PLACE_SELL, 6, 9);
        assertTrue(run("alice /market", "alice click 15", "alice click 0").contains("Order cancelled."));
        assertEquals("$100.0", balance("alice"));
        run("bob /market", "bob click 15", "bob click 0");
        assertEquals(20, count("bob", Material.DIAMOND));
        // Only an admin may open and cancel another player's order.
        trade("bob", "DIAMOND", PLACE_SELL, 2, 9);
        // A name after /market opens that player's orders; without op, bob's sell order is not
        // shown.
        assertFalse(run("alice /market bob", "alice view").contains("SELL DIAMOND"));
        // Once alice is op, click 0 cancels bob's order and his 2 diamonds return to him.
        assertTrue(run("op alice", "alice /market bob", "alice click 0").contains("Order cancelled."));
        assertEquals(20, count("bob", Material.DIAMOND));
    }

    @Test
    void emeraldTradesAtThePegAndBadInputChangesNothing() throws Exception {
        // Emerald trades against the bank at $25: two cost $50, and selling one brings back $25,
        // giving 75.
        trade("alice", "EMERALD", BUY_NOW, 2);
        assertEquals(2, count("alice", Material.EMERALD));
        assertEquals("$50.0", balance("alice"));
        trade("alice", "EMERALD", SELL_NOW, 1);
        assertEquals("$75.0", balance("alice"));
        // Each bad answer gets its own trade and the replies are joined, then balances and
        // diamonds are checked as unchanged.
        String said = trade("alice", "EMERALD", PLACE_BUY, 1, 1) + trade("bob", "DIAMOND", PLACE_SELL, 0, 1)
                + trade("bob", "DIAMOND", PLACE_SELL, 1, 0.001) + trade("bob", "DIAMOND", PLACE_BUY, "ten")
                + trade("bob", "DIAMOND", PLACE_BUY, 1, "cheap") + trade("bob", "STONEWOOD", PLACE_BUY);
        assertTrue(said.contains("Emerald is fixed"));
        assertTrue(said.contains("Quantity must be > 0."));
        assertTrue(said.contains("Price too low."));
        assertTrue(said.contains("That is not a number: ten"));
        assertTrue(said.contains("That is not a number: cheap"));
        assertTrue(said.contains("Unknown item: STONEWOOD"));
        assertEquals("$75.0", balance("alice"));
        assertEquals("$100.0", balance("bob"));
        assertEquals(20, count("bob", Material.DIAMOND));
    }

    @Test
    void ordersAndLastPricesSurviveARestart() throws Exception {
        trade("bob", "DIAMOND", PLACE_SELL, 5, 4);
        trade("alice", "DIAMOND", BUY_NOW, 1);
        // With no pairs given, the restart leaves config.yml as it was.
        restartWith();
        run("join alice");
        // The ask shows the four diamonds left of bob's five, and the last trade is alice's
        // purchase at $4.
        assertTrue(run("alice /market", "alice click 11", "alice chat DIAMOND", "alice view").contains("Best ask: $4.0, Last trade: $4.0"));
    }
}
