/*
 * Drives the bank commands through the ServerTest harness, sending scripted lines with run and
 * checking chat output and item counts. The expected numbers imply one emerald is worth $25, so 4
 * emeralds deposit $100. Covers emerald and banknote round trips, error messages and a balance
 * kept across a restart.
 */
package com.example.emeraldstandard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;

class BankTest extends ServerTest {
    @Test
    void emeraldsGoInAndOutAtThePeg() throws Exception {
        run("join alice", "alice give EMERALD 10");
        assertTrue(run("alice /bank deposit emeralds 4", "alice /balance").contains("Deposited 100.0 dollars worth of emeralds.\n[alice] Balance: $100.0"));
        assertEquals(6, count("alice", Material.EMERALD));
        // With no amount, all 6 remaining emeralds go in, making $250; withdrawing 2 then leaves
        // $200.
        run("alice /bank deposit emeralds");
        assertTrue(run("alice /bank withdraw emeralds 2", "alice /balance").contains("Withdrew 2 emerald(s).\n[alice] Balance: $200.0"));
        assertEquals(2, count("alice", Material.EMERALD));
    }

    @Test
    void notesCarryTheirValueAndPlainPaperIsNotMoney() throws Exception {
        run("join alice", "alice give EMERALD 4", "alice /bank deposit emeralds", "alice give PAPER 3");
        // The $80 is $100 from four emeralds less the $20 note, which is a fourth paper beside the
        // three plain sheets.
        assertTrue(run("alice /bank withdraw note 20", "alice /balance").contains("$80.0"));
        assertEquals(4, count("alice", Material.PAPER));
        assertTrue(run("alice /bank deposit notes", "alice /balance").contains("Deposited $20.0.\n[alice] Balance: $100.0"));
        // Only the note was taken, so the plain sheets remain and the next deposit finds no notes.
        assertEquals(3, count("alice", Material.PAPER));
        assertTrue(run("alice /bank deposit notes").contains("You have no banknotes to deposit."));
    }

    @Test
    void mistakesGetMessagesAndChangeNothing() throws Exception {
        run("join alice", "alice give EMERALD 1", "alice /bank deposit emeralds");
        // One emerald gives $25, so 2 emeralds ($50) and a $50 note both fail for lack of balance,
        // 7 is not a denomination, and the balance stays $25.
        String said = run("alice /bank withdraw emeralds 2", "alice /bank withdraw note 50", "alice /bank withdraw note 7",
                "alice /bank withdraw emeralds x", "alice /bank", "console /balance", "alice tab /bank withdraw note ", "alice /balance");
        // split yields one more piece than there are matches, so subtracting 1 counts the
        // refusals.
        assertEquals(2, said.split("Not enough balance.").length - 1);
        assertTrue(said.contains("Allowed: [1, 5, 10, 20, 50, 100]"));
        assertTrue(said.contains("Amount must be a number."));
        assertTrue(said.contains("Bank commands:"));
        assertTrue(said.contains("\nPlayers only."));
        assertTrue(said.contains("Completions: [1, 5, 10, 20, 50, 100]"));
        assertTrue(said.contains("Balance: $25.0"));
    }

    @Test
    void balancesSurviveARestart() throws Exception {
        run("join alice", "alice give EMERALD 2", "alice /bank deposit emeralds");
        restartWith();
        assertTrue(run("join alice", "alice /balance").contains("Balance: $50.0"));
    }
}
