/*
 * Starts the game from a copy of the descriptor with the Store-URL line removed. It checks that
 * only the store goes: the menu skips row 3, the fourth mission and the fourth difficulty still
 * open, and help from the pause menu can still be reached. The tests share one game in name order,
 * and the second leaves it in play for the third.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A descriptor without Store-URL: the store is off, its menu row is skipped, nothing else is. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NoStoreTest {
    @BeforeClass
    public static void toMenu() throws Exception {
        File jad = new File(System.getProperty("game.jad"));
        // Every line that starts with "Store-URL:" is dropped, and the rest is written next to the
        // original as no-store.jad.
        List<String> lines = Files.readAllLines(jad.toPath()).stream()
            .filter(line -> !line.startsWith("Store-URL:")).collect(Collectors.toList());
        File noStore = new File(jad.getParentFile(), "no-store.jad");
        Files.write(noStore.toPath(), lines);
        Phone.startToMenu(noStore.getPath());
    }

    static void down(int times) throws Exception {
        for (int i = 0; i < times; i++) {
            Phone.key(Phone.DOWN);
        }
    }

    @Test
    public void a_mainMenuSkipsTheStoreRow() throws Exception {
        assertFalse((Boolean) Phone.get("Store.enabled"));
        down(1);
        // From New game (1), DOWN goes to 2 and then past the missing store row to 4, and UP skips
        // it again on the way back.
        assertEquals(2, Phone.getInt("GameCanvas.menuSelection"));
        down(1);
        assertEquals(4, Phone.getInt("GameCanvas.menuSelection"));
        Phone.key(Phone.UP);
        assertEquals(2, Phone.getInt("GameCanvas.menuSelection"));
    }

    @Test
    public void b_fourthMissionAndFourthDifficultyStayReachable() throws Exception {
        // A player who finished the campaign: every mission and Elite are open.
        Phone.set("GameCanvas", "unlockedLevels", 4);
        Phone.set("GameCanvas", "difficultyCount", 4);
        Phone.key(Phone.FIRE);
        Phone.waitState(7, 2000);
        // On the mission list, three DOWNs from row 0 reach row 3, the fourth mission.
        down(3);
        Phone.key(Phone.FIRE);
        Phone.waitState(16, 2000);
        assertEquals("the 4th mission is level 2", 2, Phone.getInt("GameCanvas.currentLevel"));
        // On the difficulty list, three DOWNs reach index 3, which the assertion below names
        // Elite.
        down(3);
        Phone.key(Phone.FIRE);
        Phone.waitState(3, 20000);
        assertEquals("Elite", 3, Phone.getInt("GameCanvas.selectedDifficulty"));
    }

    @Test
    public void c_pauseHelpStaysReachable() throws Exception {
        Phone.waitOpen();
        Phone.key(Phone.RIGHT_SOFT);
        // In the pause menu (state 9), three DOWNs then FIRE open pause help (state 20), and
        // RIGHT_SOFT returns to the pause menu.
        Phone.waitState(9, 2000);
        down(3);
        Phone.key(Phone.FIRE);
        Phone.waitState(20, 2000);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitState(9, 2000);
    }
}
