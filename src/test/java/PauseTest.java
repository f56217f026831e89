/*
 * Exercises the pause menu, the confirm box, the game-over screen and the hiding of the canvas in
 * one campaign game that all tests share, run in name order. Each test leaves the game where the
 * next one expects it. Most tests end in play (state 3), but a, c, d and e start from whatever
 * state the previous test left. f and g end on the main menu, so g and h begin with FIRE on
 * Continue. The hero's position is stored in fixed point with 8 fraction bits.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * In play: the pause menu, hiding the game, the confirm box, and the game-over screen (its retry
 * from the checkpoint is PlayTest's).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {
    @BeforeClass
    public static void toPlay() throws Exception {
        Phone.startToMenu();
        Phone.newCampaign();
    }

    static void pause() throws Exception {
        Phone.key(Phone.RIGHT_SOFT);
        // RIGHT_SOFT during play opens the pause menu, state 9.
        Phone.waitState(9, 2000);
    }

    static void down(int times) throws Exception {
        for (int i = 0; i < times; i++) {
            Phone.key(Phone.DOWN);
        }
    }

    static void heroAt(int x, int y) throws Exception {
        int[] pos = (int[]) Phone.get("Actor.hero.pos");
        // A shift right by 8 drops the fraction bits: 60 << 8 = 15360, which reads back as 60.
        assertEquals(x, pos[0] >> 8);
        assertEquals(y, pos[1] >> 8);
    }

    /** Brings the player to 0 health and waits for the game-over screen to take keys. */
    static void die() throws Exception {
        Phone.waitOpen();
        Object player = Phone.get("Actor.player");
        // health is a public field, so getField finds it. At 0 health the game moves to game over
        // (state 4).
        player.getClass().getField("health").setInt(player, 0);
        Phone.waitState(4, 5000);
        // Game over opens with an animation during which keys do not count, so waitOpen waits for
        // it to finish.
        Phone.waitOpen();
    }

    @Test
    public void a_rightSoftPausesAndResumeReturns() throws Exception {
        pause();
        assertEquals(0, Phone.getInt("GameCanvas.menuSelection"));
        long time = (Long) Phone.get("GameCanvas.elapsedTime");
        // elapsedTime is a boxed Long, and comparing it after 300 ms shows the clock did not move
        // while paused.
        Thread.sleep(300);
        assertEquals("the mission clock stops in pause", time, Phone.get("GameCanvas.elapsedTime"));
        Phone.key(Phone.FIRE);
        Phone.waitState(3, 2000);
    }

    @Test
    public void b_soundAndHelpFromPause() throws Exception {
        pause();
        // Row 1 is Sound. Its cue holds up the game loop, so waitRunning lets frames run again
        // before more keys are pressed.
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.waitRunning();
        assertTrue((Boolean) Phone.get("GameCanvas.soundOn"));
        assertEquals("Sound: On", Phone.get("GameCanvas.muteLabel"));
        // Two more DOWNs reach Help (row 3), which opens state 20.
        down(2);
        Phone.key(Phone.FIRE);
        Phone.waitState(20, 2000);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitState(9, 2000);
    }

    @Test
    public void c_restartAsksThenStartsTheMissionOver() throws Exception {
        // b left the game paused. The hero is placed away from the start so that the restart shows
        // in its position.
        Phone.moveHero(60, 40);
        Phone.key(Phone.UP);
        Phone.key(Phone.FIRE);
        Phone.waitState(21, 2000);
        // RIGHT_SOFT answers no, which returns to the pause menu with the hero still where it was
        // placed.
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitState(9, 2000);
        heroAt(60, 40);
        Phone.key(Phone.FIRE);
        Phone.waitState(21, 2000);
        // LEFT_SOFT answers yes, and play starts over with the hero at the mission start, (40,
        // 40).
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitState(3, 2000);
        heroAt(40, 40);
    }

    @Test
    public void d_gameOverRetryWithoutCheckpointStartsTheCountsOver() throws Exception {
        // No checkpoint yet: retry rebuilds the level, so a pickup taken before dying is there
        // again and counts from 0.
        Phone.waitOpen();
        // Walking right from (50, 100) takes objects[4], the pickup that PlayTest also counts.
        Phone.moveHero(50, 100);
        Phone.hold(Phone.RIGHT, 600);
        assertEquals(1, Phone.getInt("GameCanvas.pickupCount"));
        die();
        Phone.key(Phone.FIRE);
        Phone.waitState(3, 2000);
        assertEquals(0, Phone.getInt("GameCanvas.pickupCount"));
        assertTrue((Boolean) Phone.get("Actor.objects.4.visible"));
    }

    @Test
    public void e_gameOverRestartAsksThenStartsOver() throws Exception {
        die();
        // One DOWN on game over reaches Restart, which asks first. Yes puts the hero back at (40,
        // 40).
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.waitState(21, 2000);
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitState(3, 2000);
        heroAt(40, 40);
    }

    @Test
    public void f_gameOverQuitAsksThenMenu() throws Exception {
        die();
        // Two DOWNs reach Quit, and yes leaves for the main menu (state 12).
        down(2);
        Phone.key(Phone.FIRE);
        Phone.waitState(21, 2000);
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitState(12, 2000);
    }

    @Test
    public void g_quitFromPauseAsksThenMenuWithContinue() throws Exception {
        Phone.key(Phone.FIRE); // Continue: the campaign was saved at the mission start
        Phone.waitState(3, 20000);
        Phone.waitOpen();
        pause();
        // Quit is pause row 4. It is answered no once, which returns to pause, and then yes.
        down(4);
        Phone.key(Phone.FIRE);
        Phone.waitState(21, 2000);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitState(9, 2000);
        Phone.key(Phone.FIRE);
        Phone.waitState(21, 2000);
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitState(12, 2000);
        assertEquals("the cursor starts on Continue", 0, Phone.getInt("GameCanvas.menuSelection"));
    }

    @Test
    public void h_hidingPausesAndShowingOpensPause() throws Exception {
        Phone.key(Phone.FIRE); // Continue
        Phone.waitState(3, 20000);
        Phone.waitOpen();
        // Putting a Form in place of the canvas hides the game, much as another screen taking the
        // display would.
        Display display = Display.getDisplay((MIDlet) Phone.midlet);
        Object canvas = display.getCurrent();
        display.setCurrent(new Form("call"));
        Thread.sleep(500);
        // Hiding the canvas sets paused, and the frame count stops rising.
        assertTrue((Boolean) Phone.get("GameCanvas.paused"));
        int frame = Phone.getInt("GameCanvas.frameNo");
        Thread.sleep(300);
        assertEquals(frame, Phone.getInt("GameCanvas.frameNo"));
        // Coming back: the AMS calls startApp again, which shows the canvas.
        MIDletBridge.getMIDletAccess().startApp();
        // The game does not return straight to play; it comes back in the pause menu (state 9)
        // with the same canvas shown.
        Phone.waitState(9, 2000);
        assertSame(canvas, display.getCurrent());
        assertTrue("the game loop runs again", Phone.getInt("GameCanvas.frameNo") > frame);
        // FIRE on the first pause row resumes play.
        Phone.key(Phone.FIRE);
        Phone.waitState(3, 2000);
    }
}
