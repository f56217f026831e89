/*
 * Walks the main menu of a game started without a saved campaign, so Continue (row 0) is skipped.
 * The tests share one game and run in name order, and each ends back on the main menu (state 12).
 * The cursor stays wherever the previous test left it, and choose handles this by stepping down
 * until it reaches the wanted row.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Main menu without a saved campaign: moving over the items, help, credits, sound, exit "no". */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    @BeforeClass
    public static void toMenu() throws Exception {
        Phone.startToMenu();
    }

    /** Moves down to the item (the cursor wraps) and chooses it. */
    static void choose(int item) throws Exception {
        // There are at most 8 DOWNs, one for each row 0..7, so a row that cannot be reached cannot
        // loop forever. FIRE is pressed even if the row was not reached.
        for (int i = 0; i < 8 && Phone.getInt("GameCanvas.menuSelection") != item; i++) {
            Phone.key(Phone.DOWN);
        }
        Phone.key(Phone.FIRE);
    }

    @Test
    public void a_upAndDownSkipContinueWithoutSave() throws Exception {
        // The cursor starts on New game (1) because with no save Continue (0) is skipped.
        assertEquals(1, Phone.getInt("GameCanvas.menuSelection"));
        Phone.key(Phone.UP);
        assertEquals("up from New game wraps past Continue to Exit", 7, Phone.getInt("GameCanvas.menuSelection"));
        Phone.key(Phone.DOWN);
        assertEquals(1, Phone.getInt("GameCanvas.menuSelection"));
        // Two DOWNs from 1 land on 3 only when the store row exists. NoStoreTest shows the same
        // moves skipping it.
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        assertEquals("the store row is there with a Store-URL", 3, Phone.getInt("GameCanvas.menuSelection"));
        Phone.key(Phone.UP);
        Phone.key(Phone.UP);
        assertEquals(1, Phone.getInt("GameCanvas.menuSelection"));
    }

    @Test
    public void b_helpOpensAndBackReturns() throws Exception {
        // Help is row 5 and opens state 18, and RIGHT_SOFT goes back to the main menu.
        choose(5);
        Phone.waitState(18, 2000);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitState(12, 2000);
    }

    @Test
    public void c_creditsShowVersionSpeedUpAndBack() throws Exception {
        choose(6);
        Phone.waitState(17, 2000);
        String credits = (String) Phone.get("GameCanvas.creditsText");
        assertTrue(credits, credits.contains("VERSION 1.0.0"));
        // indexOf returns -1, which means the text shown contains no '^'.
        assertEquals(-1, credits.indexOf('^'));
        // One DOWN must raise the scroll speed by exactly one step.
        int speed = Phone.getInt("GameCanvas.creditsSpeed");
        Phone.key(Phone.DOWN);
        assertEquals(speed + 1, Phone.getInt("GameCanvas.creditsSpeed"));
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitState(12, 2000);
    }

    @Test
    public void d_soundItemSwitchesSoundAndLabel() throws Exception {
        // Sound starts off because startToMenu answered the sound question with off.
        assertFalse((Boolean) Phone.get("GameCanvas.soundOn"));
        assertEquals("Sound: Off", Phone.get("GameCanvas.muteLabel"));
        choose(4);
        // Turning sound on plays a cue that stalls the game loop, so waiting for frames keeps the
        // next FIRE from running together with this one.
        Phone.waitRunning();
        assertTrue((Boolean) Phone.get("GameCanvas.soundOn"));
        assertEquals("Sound: On", Phone.get("GameCanvas.muteLabel"));
        // The cursor is still on Sound, so FIRE switches it back off.
        Phone.key(Phone.FIRE);
        assertFalse((Boolean) Phone.get("GameCanvas.soundOn"));
        assertEquals("Sound: Off", Phone.get("GameCanvas.muteLabel"));
    }

    @Test
    public void e_missionsOpenAndBackReturns() throws Exception {
        choose(2);
        Phone.waitState(7, 2000);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitState(12, 2000);
    }

    @Test
    public void f_exitAsksAndNoKeepsTheGame() throws Exception {
        choose(7);
        Phone.waitState(21, 2000);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitState(12, 2000);
        // Answering no must leave the game loop running: the frame count keeps rising, unlike the
        // stopped count that assertEnded checks after yes.
        int frame = Phone.getInt("GameCanvas.frameNo");
        Thread.sleep(300);
        assertTrue(Phone.getInt("GameCanvas.frameNo") > frame);
    }
}
