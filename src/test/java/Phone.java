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

    /** Starts the MIDlet with the given descriptor and waits for it to be current. */
    public static void start(String jad) throws Exception {
        Headless.main(new String[] {"--resizableDevice", "128", "160", "--propertiesjad", jad,
            "--appclasspath", System.getProperty("game.classes"), "GloftGRAW2"});
        for (int i = 0; i < 200 && midlet == null; i++) {
            Object m = MIDletBridge.getCurrentMIDlet();
            if (m != null && m.getClass().getName().equals("GloftGRAW2")) {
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
        start();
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
                return m.invoke(null, args);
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
