import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Test helper: starts the game in MicroEmulator (headless) through the emulator's MIDlet class
 * loader, as a phone would, presses keys through the emulator's display and reads the game's
 * statics by reflection. One game per JVM (surefire forks one per test class).
 */
public class Phone {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static Object midlet;

    public static void start() throws Exception {
        start(System.getProperty("game.jad"));
    }

    /** Starts the MIDlet with the given descriptor (and emulator options) and waits for it to be current. */
    public static void start(String jad, String... more) throws Exception {
        Object old = midlet;
        midlet = null;
        java.util.List<String> args = new java.util.ArrayList<>(java.util.Arrays.asList(more));
        args.addAll(java.util.Arrays.asList("--resizableDevice", "128", "160", "--propertiesjad", jad,
            "--appclasspath", System.getProperty("game.classes"), "GloftGRAW2"));
        Headless.main(args.toArray(new String[0]));
        for (int i = 0; i < 200 && midlet == null; i++) {
            Object m = MIDletBridge.getCurrentMIDlet();
            if (m != null && m != old && m.getClass().getName().equals("GloftGRAW2")) {
                midlet = m;
            }
            Thread.sleep(50);
        }
        if (midlet == null) {
            throw new IllegalStateException("the MIDlet did not start");
        }
    }

    /** Starts the game and answers the sound question with off, then opens the main menu. */
    public static void startToMenu() throws Exception {
        startToMenu(System.getProperty("game.jad"));
    }

    public static void startToMenu(String jad, String... more) throws Exception {
        start(jad, more);
        waitState(10, 30000);
        key(RIGHT_SOFT);
        waitState(11, 3000);
        key(FIRE);
        waitState(12, 3000);
    }

    public static Class<?> type(String name) throws Exception {
        return Class.forName(name, true, midlet.getClass().getClassLoader());
    }

    static Field field(String cls, String name) throws Exception {
        Field f = type(cls).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** A static field; "Actor.player.health" style paths follow object fields. */
    public static Object get(String path) throws Exception {
        String[] parts = path.split("\\.");
        Field f = field(parts[0], parts[1]);
        Object value = f.get(null);
        for (int i = 2; i < parts.length; i++) {
            if (parts[i].matches("\\d+")) {
                value = Array.get(value, Integer.parseInt(parts[i]));
                continue;
            }
            Field next = value.getClass().getDeclaredField(parts[i]);
            next.setAccessible(true);
            value = next.get(value);
        }
        return value;
    }

    public static int getInt(String path) throws Exception {
        return ((Number) get(path)).intValue();
    }

    public static void set(String cls, String name, Object value) throws Exception {
        field(cls, name).set(null, value);
    }

    /** Calls a static method of the game (private ones too) by name and argument count. */
    public static Object call(String cls, String name, Object... args) throws Exception {
        for (Method m : type(cls).getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                // A method handle: after 15 calls Method.invoke makes an accessor class that
                // cannot link in the MIDlet class loader (IllegalAccessError).
                try {
                    return java.lang.invoke.MethodHandles.lookup().unreflect(m).invokeWithArguments(args);
                } catch (Exception | Error e) {
                    throw e;
                } catch (Throwable t) {
                    throw new RuntimeException(t);
                }
            }
        }
        throw new NoSuchMethodException(cls + "." + name);
    }

    public static int state() throws Exception {
        return getInt("GameCanvas.gameState");
    }

    /** Waits until the game reaches the state, failing after ms. */
    public static void waitState(int wanted, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (state() != wanted) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + state() + " instead of " + wanted);
            }
            Thread.sleep(20);
        }
        Thread.sleep(250);
    }

    /** Waits until the opening curtain or sliding title (loadProgress) is over: input counts again. */
    public static void waitOpen() throws Exception {
        for (int i = 0; i < 400 && getInt("GameCanvas.loadProgress") > 0; i++) {
            Thread.sleep(20);
        }
    }

    /** From the main menu without a save ("New game" selected): Easy, then play of mission 1. */
    public static void newCampaign() throws Exception {
        key(FIRE);
        waitState(16, 3000);
        key(FIRE);
        waitState(3, 20000);
        waitOpen();
    }

    /** In play: pause, "Quit", yes. */
    public static void quitToMenu() throws Exception {
        key(RIGHT_SOFT);
        waitState(9, 3000);
        for (int i = 0; i < 4; i++) {
            key(DOWN);
        }
        key(FIRE);
        waitState(21, 3000);
        key(LEFT_SOFT);
        waitState(12, 3000);
    }

    /** Puts the hero's foot point at pixel (x, y) of the map. */
    public static void moveHero(int x, int y) throws Exception {
        int[] pos = (int[]) get("Actor.hero.pos");
        pos[0] = x << 8;
        pos[1] = y << 8;
    }

    public interface Check {
        boolean ok() throws Exception;
    }

    /** Waits until the check holds, failing after ms. */
    public static void waitFor(long ms, Check check) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    /**
     * Waits until the game loop runs frames again: the sound cue (no audio device here) holds it
     * up for a second or more, and keys pressed meanwhile run together.
     */
    public static void waitRunning() throws Exception {
        int frame = getInt("GameCanvas.frameNo");
        waitFor(5000, () -> getInt("GameCanvas.frameNo") > frame + 1);
    }

    /** After an exit: the game loop no longer counts frames and the game is no longer the current MIDlet. */
    public static void assertEnded() throws Exception {
        Thread.sleep(500);
        int frame = getInt("GameCanvas.frameNo");
        Thread.sleep(300);
        org.junit.Assert.assertEquals("the game loop stopped", frame, getInt("GameCanvas.frameNo"));
        org.junit.Assert.assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    /** Presses and releases a key, as a player does, leaving the game a few frames. */
    public static void key(int code) throws Exception {
        hold(code, 150);
        Thread.sleep(150);
    }

    public static void hold(int code, long ms) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        Thread.sleep(ms);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
    }

    /** The phone's screen as 128x160 RGB values (0xRRGGBB). */
    public static int[] screen() {
        J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        int[] rgb = new int[128 * 160];
        ((J2SEMutableImage) display.getDisplayImage()).getRGB(rgb, 0, 128, 0, 0, 128, 160);
        for (int i = 0; i < rgb.length; i++) {
            rgb[i] &= 0xffffff;
        }
        return rgb;
    }

    /** Types keys such as "13#" (digits, '#', '*'). */
    public static void typeKeys(String keys) throws Exception {
        for (int i = 0; i < keys.length(); i++) {
            key(keys.charAt(i));
        }
    }
}
