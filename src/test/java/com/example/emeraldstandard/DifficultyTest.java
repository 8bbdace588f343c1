/*
 * Restarts the server with altered difficulty settings and a one second period, then ticks it to
 * check the randomizer. The three tests check that a zero weight is never picked, that picks
 * follow the weights over many runs, and that nothing changes when the randomizer is disabled.
 */
package com.example.emeraldstandard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Difficulty;
import org.junit.jupiter.api.Test;

class DifficultyTest extends ServerTest {
    private int runsThatPicked(String output, Difficulty d) {
        // Counts the log lines one run writes for that difficulty; split yields one more piece
        // than matches.
        return output.split("\\[INFO\\] \\[EmeraldStandard\\] Difficulty is now " + d + "\\.").length - 1;
    }

    @Test
    void periodicRunSetsTheWorldAndTellsPlayers() throws Exception {
        restartWith("periodSeconds: 3600", "periodSeconds: 1", "easy: 0.45", "easy: 0", "normal: 0.35", "normal: 0");
        run("join alice");
        // 20 ticks make one second, one period of the randomizer.
        server.tick(20);
        assertEquals(Difficulty.HARD, server.getWorlds().get(0).getDifficulty());
        assertTrue(out.toString().contains("[alice] Difficulty is now HARD."));
    }

    @Test
    void picksFollowTheWeightsAndAZeroWeightNeverComes() throws Exception {
        restartWith("periodSeconds: 3600", "periodSeconds: 1", "easy: 0.45", "easy: 0.6", "normal: 0.35", "normal: 0", "hard: 0.20", "hard: 0.4");
        server.tick(20 * 1000);
        assertEquals(0, runsThatPicked(out.toString(), Difficulty.NORMAL));
        int easy = runsThatPicked(out.toString(), Difficulty.EASY);
        assertEquals(1000, easy + runsThatPicked(out.toString(), Difficulty.HARD));
        // With weights 0.6 and 0.4, easy is expected about 600 times in 1000 runs; the window 540
        // to 660 allows for chance.
        assertTrue(easy > 540 && easy < 660, "easy picked " + easy + " times in 1000");
    }

    @Test
    void disabledRandomizerChangesNothing() throws Exception {
        restartWith("enabled: true", "enabled: false", "periodSeconds: 3600", "periodSeconds: 1", "normal: 0.35", "normal: 0");
        server.tick(20 * 50);
        assertEquals(Difficulty.NORMAL, server.getWorlds().get(0).getDifficulty());
    }
}
