import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** What the sprite sheets draw: font palettes after the raw data is freed, centred text, tiles. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SpriteTest {
    @BeforeClass
    public static void toMenu() throws Exception {
        Phone.startToMenu();
    }

    static int count(int[] screen, int top, int bottom, int rgb) {
        int n = 0;
        for (int i = top * 128; i < bottom * 128; i++) {
            n += screen[i] == rgb ? 1 : 0;
        }
        return n;
    }

    @Test
    public void a_selectedItemUsesAnotherFontPalette() throws Exception {
        // The font's frames were cached and its raw data freed at start-up; the selected row
        // ("New game", y 24) is drawn with palette 1 (yellow), the next row with palette 0 (white).
        int[] screen = Phone.screen();
        assertTrue(count(screen, 24, 36, 0xffff00) > 10);
        assertEquals(0, count(screen, 24, 36, 0xffffff));
        assertTrue(count(screen, 38, 50, 0xffffff) > 10);
        assertEquals(0, count(screen, 38, 50, 0xffff00));
    }

    @Test
    public void b_helpPageIsCentred() throws Exception {
        for (int i = 0; i < 4; i++) {
            Phone.key(Phone.DOWN);
        }
        Phone.key(Phone.FIRE);
        Phone.waitState(18, 2000);
        // The wrapped help page is centred on (64, 80); its lines are split at '\n'.
        assertTrue(((String) Phone.get("GameCanvas.helpText")).indexOf('\n') > 0);
        int[] screen = Phone.screen();
        int left = 128, right = -1, top = 160, bottom = -1;
        for (int y = 20; y < 150; y++) {
            for (int x = 0; x < 128; x++) {
                if (screen[y * 128 + x] != 0) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        assertEquals(64, (left + right) / 2, 3);
        assertEquals(80, (top + bottom) / 2, 4);
        assertTrue(bottom - top > 20);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitState(12, 2000);
    }

    /** The wall and floor colours on screen are the tileset's, in the level's palette. */
    static void assertTiles(int level) throws Exception {
        Object sheet = Phone.get("GameCanvas.layerSprites.0");
        int[][] palettes = (int[][]) sheet.getClass().getField("palettes").get(sheet);
        int[] palette = palettes[Phone.getInt("GameCanvas.layerPalettes." + level + ".0")];
        int[] screen = Phone.screen();
        // The camera starts at (0, 0): map (1, 1) is the border wall, map (18, 18) floor.
        assertEquals(palette[1] & 0xffffff, screen[21 * 128 + 1]);
        assertEquals(palette[0] & 0xffffff, screen[38 * 128 + 18]);
    }

    @Test
    public void c_tilesUseTheLevelsPalette() throws Exception {
        Phone.key(Phone.FIRE);
        Phone.waitState(16, 2000);
        Phone.key(Phone.FIRE);
        Phone.waitState(3, 10000);
        Thread.sleep(1500);
        assertTiles(0);
        // Back to the menu (pause, quit, yes), unlock every mission and play mission 3 (level 3),
        // whose tiles use the second palette of the same tileset.
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitState(9, 2000);
        for (int i = 0; i < 4; i++) {
            Phone.key(Phone.DOWN);
        }
        Phone.key(Phone.FIRE);
        Phone.waitState(21, 2000);
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitState(12, 2000);
        // The first # clears the keys typed before it from the cheat buffer.
        Phone.typeKeys("#21#");
        while (Phone.getInt("GameCanvas.menuSelection") != 2) {
            Phone.key(Phone.DOWN);
        }
        Phone.key(Phone.FIRE);
        Phone.waitState(7, 2000);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.waitState(16, 2000);
        Phone.key(Phone.FIRE);
        Phone.waitState(3, 10000);
        Thread.sleep(1500);
        assertEquals(3, Phone.getInt("GameCanvas.currentLevel"));
        assertTiles(3);
    }

    @Test
    public void d_packEntryComesWholeFromShortReads() throws Exception {
        // A stream may return fewer bytes than asked (a phone's jar stream often does); the entry
        // still comes back whole. Offsets {0, 3, 9}: entry 1 is bytes 3..8, read 2 at a time.
        final java.io.InputStream bytes = new java.io.ByteArrayInputStream(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9});
        Phone.set("GameCanvas", "resourceStream", new java.io.InputStream() {
            public int read() throws java.io.IOException {
                return bytes.read();
            }

            public int read(byte[] b, int off, int len) throws java.io.IOException {
                return bytes.read(b, off, Math.min(len, 2));
            }
        });
        Phone.set("GameCanvas", "resourceOffsets", new int[] {0, 3, 9});
        Phone.set("GameCanvas", "resourceCount", 3);
        Phone.set("GameCanvas", "resourceCursor", 0);
        Phone.set("GameCanvas", "resourceChunks", null);
        assertArrayEquals(new byte[] {4, 5, 6, 7, 8, 9}, (byte[]) Phone.call("GameCanvas", "readResourceChunk", 1));
        Phone.call("GameCanvas", "closeResource");
    }
}
