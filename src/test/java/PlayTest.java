/*
 * Plays level 0 of a new campaign in one game that all tests share, run in name order. Each test
 * depends on what the previous one left: the pickups taken in b, the checkpoint from c, the cheat
 * turned on in d and off in e, and the enemy killed in f. Keys are held for set times, and
 * positions are compared in pixels, though the game stores them in fixed point with 8 fraction
 * bits.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Playing level 0 with the keys: moving, pickups, checkpoint, fighting, losing, messages, the exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    @BeforeClass
    public static void play() throws Exception {
        Phone.startToMenu();
        Phone.newCampaign();
    }

    static int px(String path) throws Exception {
        // This drops the 8 fraction bits, so 16384 >> 8 = 64.
        return Phone.getInt(path) >> 8;
    }

    /** Types a cheat after '#' so keys released before it are not part of the code. */
    static void cheat(String digits) throws Exception {
        // The closing # ends the code, and the sleep lets the game act on it before the statics
        // are read.
        Phone.typeKeys("#" + digits + "#");
        Thread.sleep(200);
    }

    @Test
    public void a_directionKeysMovePlayerUntilWall() throws Exception {
        // The key is held on a second thread so that moving can be read while the key is still
        // down.
        Thread walk = new Thread(() -> {
            try {
                Phone.hold(Phone.RIGHT, 500);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        walk.start();
        Thread.sleep(300);
        assertTrue((Boolean) Phone.get("Actor.player.moving"));
        walk.join();
        Thread.sleep(200);
        assertFalse((Boolean) Phone.get("Actor.player.moving"));
        assertEquals(2, Phone.getInt("Actor.player.direction"));
        int x = px("Actor.player.pos.0");
        // The player starts at x 40, so half a second of walking must carry it past 44.
        assertTrue(x > 44);
        // Down from y 40 the wall at y 64..71 stops the feet at 64.
        Phone.hold(Phone.DOWN, 2000);
        assertEquals(64, px("Actor.player.pos.1"));
        // x stays the same, so holding DOWN moved the player only vertically.
        assertEquals(x, px("Actor.player.pos.0"));
        assertEquals(4, Phone.getInt("Actor.player.direction"));
        // While a script has control the keys do not move the player.
        Phone.set("GameCanvas", "scriptControl", true);
        Phone.hold(Phone.RIGHT, 400);
        Phone.set("GameCanvas", "scriptControl", false);
        assertEquals(x, px("Actor.player.pos.0"));
    }

    @Test
    public void b_pickupsAddToCounters() throws Exception {
        // Walking right from (50, 100) takes objects[4], which adds to supplies[1] and hides the
        // pickup.
        Phone.moveHero(50, 100);
        Phone.hold(Phone.RIGHT, 600);
        assertEquals(5, Phone.getInt("Actor.hero.supplies.1"));
        assertEquals(1, Phone.getInt("GameCanvas.pickupCount"));
        assertFalse((Boolean) Phone.get("Actor.objects.4.visible"));
        // The second pickup, reached from (18, 156), leaves ammo[1] at 30.
        Phone.moveHero(18, 156);
        Phone.hold(Phone.RIGHT, 600);
        assertEquals(30, Phone.getInt("Actor.hero.ammo.1"));
        assertEquals(2, Phone.getInt("GameCanvas.pickupCount"));
        // Taken pickups give nothing more.
        Phone.hold(Phone.LEFT, 600);
        Phone.hold(Phone.RIGHT, 600);
        assertEquals(30, Phone.getInt("Actor.hero.ammo.1"));
        assertEquals(2, Phone.getInt("GameCanvas.pickupCount"));
    }

    @Test
    public void c_checkpointSavesHeroPosition() throws Exception {
        assertNull(Phone.get("GameCanvas.checkpointData"));
        Phone.moveHero(100, 92);
        // Walking down from (100, 92) crosses the checkpoint. It saves x as placed and the y the
        // feet had reached, which must be strictly between 96 and 100 px, so the exact frame does
        // not matter.
        Phone.hold(Phone.DOWN, 600);
        int[] saved = (int[]) Phone.get("GameCanvas.checkpointData");
        assertNotNull(saved);
        assertEquals(100 << 8, saved[0]);
        assertTrue("saved y " + (saved[1] >> 8), saved[1] > 96 << 8 && saved[1] < 100 << 8);
        assertEquals(2, saved[9]);
    }

    @Test
    public void d_enemyInSightHurtsPlayerAndCheat13KeepsItAlive() throws Exception {
        Phone.moveHero(132, 100);
        // (132, 100) is in the enemy's room, and the wait ends once health falls below 120.
        Phone.waitFor(5000, () -> Phone.getInt("Actor.player.health") < 120);
        assertTrue(Phone.getInt("Actor.flashTimer") > 0);
        assertTrue(Phone.getInt("Actor.hitTimer") > 0);
        assertSame(Phone.get("Actor.player"), Phone.get("Actor.hitTarget"));
        cheat("13");
        assertTrue((Boolean) Phone.get("Actor.cheatEnabled"));
        // Keys 1 and 3 also step diagonally; back in sight, and low on health to save 30 s of fire.
        Phone.moveHero(132, 100);
        // With the cheat on, enemy fire brings health down to 1 and no lower, and play goes on
        // (state 3).
        setHealth(2);
        Phone.waitFor(5000, () -> Phone.getInt("Actor.player.health") < 2);
        // The extra 1.5 s lets more shots land, which shows that health stays at 1.
        Thread.sleep(1500);
        assertEquals(1, Phone.getInt("Actor.player.health"));
        assertEquals(3, Phone.state());
    }

    static void setHealth(int health) throws Exception {
        Object player = Phone.get("Actor.player");
        player.getClass().getField("health").setInt(player, health);
    }

    @Test
    public void e_enemyFireKillsThenRetryRebuildsFromCheckpoint() throws Exception {
        // Typing the same code again turns the cheat off. With health at 1, the next hit leads to
        // game over (state 4).
        cheat("13");
        assertFalse((Boolean) Phone.get("Actor.cheatEnabled"));
        Phone.waitState(4, 8000);
        Phone.waitOpen();
        // The cursor starts on retry (0), and FIRE puts the player back at the checkpoint with 120
        // health.
        assertEquals(0, Phone.getInt("GameCanvas.menuSelection"));
        Phone.key(Phone.FIRE);
        Phone.waitState(3, 2000);
        int[] saved = (int[]) Phone.get("GameCanvas.checkpointData");
        assertEquals(saved[0], Phone.getInt("Actor.player.pos.0"));
        assertEquals(saved[1], Phone.getInt("Actor.player.pos.1"));
        assertEquals(120, Phone.getInt("Actor.player.health"));
        // The level is rebuilt as the checkpoint saw it: the pickups taken before stay taken.
        assertNull(Phone.get("Actor.objects.4"));
        assertEquals(2, Phone.getInt("GameCanvas.pickupCount"));
        assertEquals(30, Phone.getInt("Actor.objects.3.health"));
    }

    @Test
    public void f_shotsSpendAmmoHitEnemyInSightAndCountKill() throws Exception {
        // Behind the wall at x 80..87 the enemy (in range, on screen) cannot be hit.
        Phone.waitOpen();
        // At (72, 40) the enemy is on screen and less than 90 px away, yet behind the wall. The
        // shot still costs one ammo but leaves its health at 30.
        Phone.moveHero(72, 40);
        Thread.sleep(300);
        int ammo = Phone.getInt("Actor.hero.ammo.1");
        int ex = px("Actor.objects.3.pos.0");
        assertTrue(ex < Phone.getInt("GameCanvas.cameraX") + 128 && ex - 72 < 90);
        Phone.key(Phone.FIRE);
        assertEquals(ammo - 1, Phone.getInt("Actor.hero.ammo.1"));
        assertEquals(30, Phone.getInt("Actor.objects.3.health"));
        // In the same room three shots kill it.
        Phone.moveHero(132, 100);
        Thread.sleep(300);
        // shots starts at 1 to include the blocked shot above, so ammo - shots accounts for every
        // shot fired. The limit of 10 keeps missed shots from looping forever.
        int shots = 1;
        while (Phone.getInt("Actor.objects.3.health") > 0 && shots < 10) {
            Phone.key(Phone.FIRE);
            shots++;
        }
        assertEquals(0, Phone.getInt("Actor.objects.3.health"));
        assertEquals(ammo - shots, Phone.getInt("Actor.hero.ammo.1"));
        assertEquals(1, Phone.getInt("GameCanvas.killCount"));
    }

    @Test
    public void g_messageTriggerShowsMessageAndMarksExit() throws Exception {
        // Walking right from (72, 150) crosses a message trigger, which sets the HUD text and
        // points the marker at objects[9].
        Phone.moveHero(72, 150);
        Phone.hold(Phone.RIGHT, 600);
        assertEquals("Reach the exit", Phone.get("GameCanvas.hudMessage"));
        assertEquals(9, Phone.getInt("GameCanvas.messageTarget"));
        assertEquals(Phone.getInt("Actor.objects.9.pos.0"), Phone.getInt("Actor.marker.pos.0"));
        // The marker sits at the same x as objects[9] and 8 px above it.
        assertEquals(px("Actor.objects.9.pos.1") - 8, px("Actor.marker.pos.1"));
    }

    @Test
    public void h_walkingIntoExitShowsResultsOfTheRun() throws Exception {
        // Walking right from (215, 168) reaches the exit. The results screen (state 5) keeps the
        // kill and pickup counts of this run.
        Phone.moveHero(215, 168);
        Phone.hold(Phone.RIGHT, 600);
        assertTrue((Boolean) Phone.get("Actor.exitReached"));
        Phone.waitState(5, 2000);
        assertEquals(1, Phone.getInt("GameCanvas.killCount"));
        assertEquals(2, Phone.getInt("GameCanvas.pickupCount"));
    }
}
