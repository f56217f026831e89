import static org.junit.Assert.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;

/** The store (descriptor with Store-URL): open from the menu, back, and its entry. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoreTest {
    /** What the headless emulator was asked to show, e.g. a platformRequest's address. */
    static final List<String> messages = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void toMenu() throws Exception {
        Message.addListener((level, title, text, error) -> messages.add(text));
        Phone.startToMenu();
    }

    static void openStore() throws Exception {
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.waitState(14, 2000);
    }

    @Test
    public void a_menuIconShowsItsOrangeFrame() throws Exception {
        // The icon beside the store row blinks: frame 0 on one frame in four, the orange frame 1
        // on the others.
        boolean orange = false;
        for (int i = 0; i < 10 && !orange; i++) {
            orange = java.util.Arrays.stream(Phone.screen()).anyMatch(rgb -> rgb == 0xff8000);
            Thread.sleep(50);
        }
        assertTrue(orange);
    }

    @Test
    public void a_storeOpensFromRowThreeAndBackReturns() throws Exception {
        openStore();
        assertEquals("the menu's store icon is hidden from now on", 1, Phone.getInt("GameCanvas.storeVisited"));
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitState(12, 2000);
    }

    @Test
    public void b_storeEntrySavesRequestsTheAddressAndEnds() throws Exception {
        openStore();
        Phone.key(Phone.FIRE);
        Phone.assertEnded();
        assertTrue(messages.toString(), messages.toString().contains("http://localhost:8080/"));
        RecordStore store = RecordStore.openRecordStore("GR", false);
        byte[] record = store.getRecord(1);
        assertEquals(87, record.length);
        assertEquals("difficulty byte: the store was visited", 1, record[6]);
    }
}
