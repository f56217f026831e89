import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The world of level 0: its objects, the camera, a cutscene script and restarting the level. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ActorTest {
    @BeforeClass
    public static void play() throws Exception {
        Phone.startToMenu();
        Phone.newCampaign();
    }

    static int px(String path) throws Exception {
        return Phone.getInt(path) >> 8;
    }

    static Object field(Object o, String name) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static int count(int rgb) {
        int n = 0;
        for (int p : Phone.screen()) {
            n += p == rgb ? 1 : 0;
        }
        return n;
    }

    @Test
    public void a_levelSpawnsItsObjectsAndShowsThem() throws Exception {
        // The player is record slot 1 at its record's foot point, with the Easy health.
        assertSame(Phone.get("Actor.objects.1"), Phone.get("Actor.player"));
        assertEquals(40, px("Actor.player.pos.0"));
        assertEquals(40, px("Actor.player.pos.1"));
        assertEquals(120, Phone.getInt("Actor.player.health"));
        // Enemy 3 is the only active actor; enemy 10 waits disabled for its group.
        assertEquals(100, Phone.getInt("Actor.objects.3.type"));
        assertEquals(1, Phone.getInt("Actor.activeCount"));
        assertSame(Phone.get("Actor.objects.3"), Phone.get("Actor.activeActors.0"));
        assertFalse((Boolean) Phone.get("Actor.objects.10.enabled"));
        assertSame(Phone.get("Actor.objects.11"), Phone.get("Actor.scenery.0"));
        // Player (blue), enemy (red) and the supplies pickup (green) are on screen.
        assertTrue(count(0x2040ff) > 100);
        assertTrue(count(0xe02020) > 100);
        assertTrue(count(0x20c020) >= 64);
        // Enemy 3 walks path 2: right along y 40 to (152, 40), then down.
        Phone.waitFor(8000, () -> px("Actor.objects.3.pos.1") > 44);
        assertEquals(152, px("Actor.objects.3.pos.0"));
    }

    @Test
    public void b_cameraFramesNearbyEnemyAndFollowsPlayer() throws Exception {
        Phone.waitFor(8000, () -> px("Actor.objects.3.pos.1") > 44);
        // The player stood still at (40, 40); centred on it the camera would be at x 0. The enemy
        // walking right within range pulled the view toward it.
        assertEquals(40, px("Actor.player.pos.0"));
        assertTrue(Phone.getInt("GameCanvas.cameraX") >= 15);
        // Out of the enemy's range, walking down drags the camera down.
        Phone.moveHero(40, 76);
        int before = Phone.getInt("GameCanvas.cameraY");
        Phone.hold(Phone.DOWN, 1200);
        Thread.sleep(300);
        int y = px("Actor.player.pos.1");
        assertTrue(y > 90);
        int after = Phone.getInt("GameCanvas.cameraY");
        assertTrue("camera y " + before + " -> " + after, after > before + 15 && after < y - 20);
    }

    @Test
    public void c_scriptTriggerRunsCutscene() throws Exception {
        Phone.moveHero(160, 40);
        Phone.hold(Phone.RIGHT, 600);
        assertTrue((Boolean) Phone.get("GameCanvas.scriptActive"));
        assertEquals(3, Phone.getInt("Actor.screenMode"));
        assertTrue((Boolean) Phone.get("GameCanvas.scriptControl"));
        // The held player does not move on keys.
        int x = Phone.getInt("Actor.player.pos.0");
        Phone.hold(Phone.LEFT, 300);
        assertEquals(x, Phone.getInt("Actor.player.pos.0"));
        // The spawned actor walks from x 200 to 220, waves (4 frames) and is removed after it.
        int maxX = 0;
        long waveStart = 0, waveEnd = 0;
        long end = System.currentTimeMillis() + 8000;
        while ((Boolean) Phone.get("GameCanvas.scriptActive") && System.currentTimeMillis() < end) {
            Object[] actors = (Object[]) Phone.get("GameCanvas.scriptObjects");
            Object actor = actors == null ? null : actors[0];
            if (actor != null) {
                maxX = Math.max(maxX, ((int[]) field(actor, "pos"))[0] >> 8);
                if ((Integer) field(actor, "anim") == 2) {
                    waveStart = waveStart == 0 ? System.currentTimeMillis() : waveStart;
                    waveEnd = System.currentTimeMillis();
                }
            }
            Thread.sleep(10);
        }
        assertEquals(220, maxX);
        assertTrue("waved " + (waveEnd - waveStart) + " ms", waveEnd - waveStart >= 250);
        // The script ends: cutscene off, control back, group 1 (enemy 10) enabled.
        assertFalse((Boolean) Phone.get("GameCanvas.scriptActive"));
        assertEquals(0, Phone.getInt("Actor.screenMode"));
        assertFalse((Boolean) Phone.get("GameCanvas.scriptControl"));
        assertTrue((Boolean) Phone.get("Actor.objects.10.enabled"));
        assertEquals(2, Phone.getInt("Actor.activeCount"));
    }

    @Test
    public void d_restartRebuildsLevel() throws Exception {
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitState(9, 2000);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.waitState(21, 2000);
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitState(3, 2000);
        // The world is built again from the records: group 1 disabled, the script trigger armed.
        assertFalse((Boolean) Phone.get("Actor.objects.10.enabled"));
        assertEquals(1, Phone.getInt("Actor.objects.8.health"));
        assertEquals(1, Phone.getInt("Actor.activeCount"));
    }
}
