import static org.junit.Assert.*;

import org.junit.Test;

/** Start-up: logo, intro pages, the sound question, the title splash and the main menu. */
public class StartTest {
    @Test
    public void startsThroughIntroToMainMenu() throws Exception {
        Phone.start();
        Phone.waitState(19, 10000);
        // The story is wrapped to the page width and split into pages of 11 lines.
        Phone.waitState(10, 20000);
        String story = (String) Phone.get("GameCanvas.texts.39");
        assertTrue(story.indexOf('\n') > 0);
        assertEquals(2, Phone.getInt("SpriteSheet.pageCount"));
        assertEquals(1, Phone.getInt("SpriteSheet.currentPage"));
        assertEquals(67, ((String[]) Phone.get("GameCanvas.texts")).length);
        // Left soft key: sound on, then the title splash waits for 5.
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitState(11, 3000);
        assertTrue((Boolean) Phone.get("GameCanvas.soundOn"));
        Phone.key(Phone.FIRE);
        Phone.waitState(12, 3000);
        // Without a saved campaign the cursor starts on "New game".
        assertEquals(1, Phone.getInt("GameCanvas.menuSelection"));
    }
}
