/*
 * Checks that exiting from the main menu during a campaign stores progress in file record stores,
 * and that a new start in the same JVM reads it back. The setup points user.home at an emptied
 * folder, so each run begins without saved data. The first test finishes mission 1, quits from the
 * next mission, turns sound on and exits. The second test restarts the game and reads both the
 * game's statics and the raw "GR" record.
 */
import static org.junit.Assert.*;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Exit from the menu in the campaign, then the game started again: progress (record store "GR")
 * is kept in files under user.home, as MicroEmulator's file record stores do on a desktop.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ExitTest {
    /**
     * Emulator options added before the standard ones, so that record stores are kept as files
     * under user.home.
     */
    static String[] fileStores = {"--rms", "file"};

    @BeforeClass
    public static void toMenu() throws Exception {
        // The path is built relative to the game classes folder, and getCanonicalFile removes the
        // .. from it.
        File home = new File(System.getProperty("game.classes"), "../exit-home").getCanonicalFile();
        // The folder is emptied before user.home is set, so saves from an earlier run cannot make
        // Continue appear.
        deleteAll(home);
        System.setProperty("user.home", home.getPath());
        Phone.startToMenu(System.getProperty("game.jad"), fileStores);
    }

    static void deleteAll(File f) {
        File[] files = f.listFiles();
        // listFiles returns null for a plain file or a missing folder, which ends the recursion. A
        // folder's contents are deleted before the folder itself because File.delete fails on a
        // folder that is not empty.
        for (int i = 0; files != null && i < files.length; i++) {
            deleteAll(files[i]);
        }
        f.delete();
    }

    @Test
    public void a_exitInCampaignSavesAndEndsTheMidlet() throws Exception {
        Phone.newCampaign();
        // Standing on the exit door ends mission 1 (results, state 5), and FIRE there moves the
        // campaign on to the next mission.
        Phone.moveHero(232, 170); // the exit door
        Phone.waitState(5, 3000);
        Phone.waitOpen();
        Phone.key(Phone.FIRE);
        Phone.waitState(3, 20000);
        Phone.waitOpen();
        Phone.quitToMenu();
        // Sound on (not saved by itself), then "Exit" (item 7), yes.
        for (int i = 0; i < 4; i++) {
            Phone.key(Phone.DOWN);
        }
        Phone.key(Phone.FIRE);
        // The sound cue holds up the game loop, so the next keys wait until frames run again.
        Phone.waitRunning();
        for (int i = 0; i < 3; i++) {
            Phone.key(Phone.DOWN);
        }
        Phone.key(Phone.FIRE);
        Phone.waitState(21, 2000);
        // LEFT_SOFT answers yes on the confirm box (state 21).
        Phone.key(Phone.LEFT_SOFT);
        Phone.assertEnded();
    }

    @Test
    public void b_progressSurvivesStartingAgain() throws Exception {
        // A second MIDlet starts in the same JVM, and start waits until the current MIDlet is a
        // different one from the old one.
        Phone.startToMenu(System.getProperty("game.jad"), fileStores);
        assertEquals("Continue is offered", 0, Phone.getInt("GameCanvas.menuSelection"));
        assertEquals(1, Phone.getInt("GameCanvas.savedStage"));
        assertEquals(1, Phone.getInt("GameCanvas.unlockedLevels"));
        assertTrue(Phone.getInt("GameCanvas.bestScores.0.0") > 0);
        Class<?> store = Phone.type("javax.microedition.rms.RecordStore");
        // RecordStore is loaded through the MIDlet's class loader, so this is the same class the
        // game wrote with. Passing false means the store must already exist, and record ids start
        // at 1.
        Object gr = store.getMethod("openRecordStore", String.class, boolean.class).invoke(null, "GR", false);
        byte[] record = (byte[]) store.getMethod("getRecord", int.class).invoke(gr, 1);
        assertEquals("sound on was saved on the way out", 1, record[1]);
    }
}
