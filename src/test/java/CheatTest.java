/*
 * Drives the mission list and the in-play cheats in one game started once for the class, so the
 * tests run in name order and each starts on the screen the previous one left: the mission list,
 * then play, then results, then the main menu. Codes are typed as key presses, and their effects
 * are read from the game's statics.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Mission select and the cheats: two digits, then # or 0. Every key released since the last # or 0
 * joins the code, so a player who has moved through menus types # first.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CheatTest {
    @BeforeClass
    public static void toMenu() throws Exception {
        Phone.startToMenu();
    }

    static void down(int times) throws Exception {
        for (int i = 0; i < times; i++) {
            Phone.key(Phone.DOWN);
        }
    }

    @Test
    public void a_onlyUnlockedMissionsThenCheat21UnlocksAll() throws Exception {
        // Without a save the cursor starts on New game (1), so one DOWN reaches Missions, which
        // opens state 7.
        down(1);
        Phone.key(Phone.FIRE);
        Phone.waitState(7, 2000);
        // With only mission 1 unlocked, DOWN has no row to move to and the selection stays at 0.
        Phone.key(Phone.DOWN);
        assertEquals("only mission 1 is open", 0, Phone.getInt("GameCanvas.menuSelection"));
        // The leading # ends the code made of the menu keys pressed so far, so only 21 counts as
        // the cheat.
        Phone.typeKeys("#21#");
        // After the unlock, row 3 (the fourth mission) can be reached, and FIRE opens the
        // difficulty list (state 16).
        down(3);
        Phone.key(Phone.FIRE);
        Phone.waitState(16, 2000);
        assertEquals(4, Phone.getInt("GameCanvas.unlockedLevels"));
        assertEquals("the 4th mission is level 2", 2, Phone.getInt("GameCanvas.currentLevel"));
    }

    @Test
    public void b_cheats13And18InPlay() throws Exception {
        // FIRE takes the first difficulty and loads the level, which can take a while, so the wait
        // is 20 s.
        Phone.key(Phone.FIRE);
        Phone.waitState(3, 20000);
        Phone.waitOpen();
        Phone.typeKeys("#13#");
        assertTrue((Boolean) Phone.get("Actor.cheatEnabled"));
        // A code may also end with 0, and no leading # is needed because the # before it closed
        // the last code.
        Phone.typeKeys("180");
        assertEquals(2, Phone.getInt("Actor.player.ammo.2"));
    }

    @Test
    public void c_cheat19ShowsResultsThenBackToMissionSelect() throws Exception {
        // The 0 that ended 180 starts a new code, so 19# needs no leading #.
        Phone.typeKeys("19#");
        Phone.waitState(5, 2000);
        Phone.waitOpen();
        Phone.key(Phone.FIRE);
        assertEquals("FIRE goes on only in the campaign", 5, Phone.state());
        // RIGHT_SOFT leaves the results screen and returns to the mission list (state 7).
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitState(7, 2000);
    }

    @Test
    public void d_newGameAfterMissionSelectStartsAtMissionOne() throws Exception {
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitState(12, 2000);
        // A mission played from the mission list saves no campaign, so Continue (0) stays skipped.
        assertEquals("no campaign was saved", 1, Phone.getInt("GameCanvas.menuSelection"));
        Phone.newCampaign();
        assertEquals(0, Phone.getInt("GameCanvas.currentLevel"));
    }
}
