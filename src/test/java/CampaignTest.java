/*
 * Plays a campaign through the Phone helper, by pressing keys and by reading and setting
 * GameCanvas fields, and checks the resume point, unlocked levels, score and rank. All tests share
 * one running game and run in name order, so each begins where the one before left it: a starts
 * mission 1, b finishes it, c goes on, and d and e come back through the menu. loadAndPlay and
 * reachExit hold the waits for game states that each mission step needs. The last test sets the
 * run counters at the menu and sweeps them to check that rank and score never rise with a slower
 * run.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The campaign: new campaign, results, next mission, continue, the end screen; score and rank. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CampaignTest {
    @BeforeClass
    public static void toMenu() throws Exception {
        Phone.startToMenu();
    }

    static void loadAndPlay(int level) throws Exception {
        Phone.waitState(2, 3000);
        assertEquals(level, Phone.getInt("GameCanvas.currentLevel"));
        // Up to 20 s for the load to reach state 3; waitOpen then waits until the level takes
        // keys.
        Phone.waitState(3, 20000);
        Phone.waitOpen();
    }

    /** Walks the hero onto the level's exit door and waits for the results to take keys. */
    static void reachExit() throws Exception {
        Phone.moveHero(232, 170);
        Phone.waitState(5, 3000);
        Phone.waitOpen();
    }

    @Test
    public void a_newCampaignStartsTheFirstMission() throws Exception {
        Phone.key(Phone.FIRE);
        // FIRE on the title reaches state 16 with the first entry selected; a second FIRE starts
        // mission 1.
        Phone.waitState(16, 3000);
        assertEquals(0, Phone.getInt("GameCanvas.menuSelection"));
        Phone.key(Phone.FIRE);
        loadAndPlay(0);
        assertEquals(0, Phone.getInt("GameCanvas.selectedDifficulty"));
        assertEquals("the mission start is the resume point", 0, Phone.getInt("GameCanvas.savedStage"));
    }

    @Test
    public void b_resultsCountTheRunAndSaveTheNextMission() throws Exception {
        Phone.moveHero(60, 100); // the supplies
        // The pause gives the pickup time to register before the hero is moved to the exit.
        Thread.sleep(300);
        reachExit();
        assertEquals(1, Phone.getInt("GameCanvas.pickupCount"));
        assertEquals(0, Phone.getInt("GameCanvas.killCount"));
        assertEquals(0, Phone.getInt("GameCanvas.restartCount"));
        long time = (Long) Phone.get("GameCanvas.elapsedTime");
        assertTrue(time > 0 && time < 10000);
        long score = (Long) Phone.call("GameCanvas", "computeScore");
        // Entry [0][0] is the best score for mission 1 at the first difficulty, and this first run
        // sets it.
        assertEquals(score, Phone.getInt("GameCanvas.bestScores.0.0"));
        assertEquals(3, Phone.call("GameCanvas", "computeRank"));
        assertEquals("mission 2 is next", 1, Phone.getInt("GameCanvas.savedStage"));
        assertEquals(1, Phone.getInt("GameCanvas.unlockedLevels"));
    }

    @Test
    public void c_fireGoesOnToTheNextMission() throws Exception {
        Phone.key(Phone.FIRE);
        loadAndPlay(1);
    }

    @Test
    public void d_continueResumesTheSavedMission() throws Exception {
        Phone.quitToMenu();
        assertEquals(0, Phone.getInt("GameCanvas.menuSelection"));
        Phone.key(Phone.FIRE);
        loadAndPlay(1);
    }

    @Test
    public void e_newCampaignOverASaveAsksFirst() throws Exception {
        Phone.quitToMenu();
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        // The first prompt (state 21) is left with the right soft key to state 12. DOWN and FIRE
        // there bring the prompt back, and the left soft key goes on to state 16, the state a new
        // campaign reaches in a_.
        Phone.waitState(21, 2000);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitState(12, 2000);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.waitState(21, 2000);
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitState(16, 2000);
        Phone.key(Phone.FIRE);
        loadAndPlay(0);
    }

    @Test
    public void f_lastMissionEndsTheCampaignThenTheStore() throws Exception {
        Phone.quitToMenu();
        // Setting the resume point skips straight to mission 5 without playing missions 2 to 4.
        Phone.set("GameCanvas", "savedStage", 4); // a campaign saved at mission 5
        Phone.key(Phone.FIRE);
        loadAndPlay(4);
        reachExit();
        assertEquals("Elite is unlocked", 4, Phone.getInt("GameCanvas.difficultyCount"));
        Phone.key(Phone.FIRE);
        Phone.waitState(22, 3000);
        Phone.key(Phone.FIRE);
        Phone.waitState(14, 3000);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitState(12, 3000);
    }

    /** Rank of a run (at the menu: nothing else touches these counters there). */
    static int rank(long ms, int restarts, int pickups) throws Exception {
        // computeScore, called after this, reads the same three fields, so it scores the same run.
        Phone.set("GameCanvas", "elapsedTime", ms);
        Phone.set("GameCanvas", "restartCount", restarts);
        Phone.set("GameCanvas", "pickupCount", pickups);
        return (Integer) Phone.call("GameCanvas", "computeRank");
    }

    @Test
    public void g_slowerRunsNeverRankOrScoreHigher() throws Exception {
        // For 2-step restart counts up to 12 and 0 to 5 pickups, time goes from 0 to 600 s in 10 s
        // steps. At each step rank stays within 1..5 and score never rises, and one extra restart
        // never raises the rank.
        for (int restarts = 0; restarts <= 12; restarts += 2) {
            for (int pickups = 0; pickups <= 5; pickups++) {
                int lastRank = 5;
                long lastScore = Long.MAX_VALUE;
                for (long s = 0; s <= 600; s += 10) {
                    int rank = rank(s * 1000, restarts, pickups);
                    long score = (Long) Phone.call("GameCanvas", "computeScore");
                    String run = s + " s, " + restarts + " restarts, " + pickups + " pickups";
                    assertTrue(run, rank >= 1 && rank <= lastRank);
                    assertTrue(run, score <= lastScore);
                    assertTrue(run, rank(s * 1000, restarts + 1, pickups) <= rank);
                    lastRank = rank;
                    lastScore = score;
                }
            }
        }
        // With 4 pickups and no restarts, a 100 s run ranks 5 and a 400 s run ranks 1.
        assertEquals(5, rank(100000, 0, 4));
        assertEquals(1, rank(400000, 0, 4));
    }
}
