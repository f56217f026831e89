import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the online "more games" store. The real catalogue lives on the maker's server,
 * which is not rebuilt: this screen shows one entry that opens the address the MIDlet's
 * descriptor gives under Store-URL, and the back label. Without that address the store is off.
 */
public class Store {
    public static boolean enabled;
    public static String pendingUrl;
    static String url;
    static String title;

    public static void init() {
        url = GloftGRAW2.instance.getAppProperty("Store-URL");
        enabled = url != null;
    }

    public static void open(String loadingText) {
        title = loadingText;
    }

    public static void paint(Graphics g) {
        g.setClip(0, 0, 128, 160);
        g.setColor(0);
        g.fillRect(0, 0, 128, 160);
        g.setColor(0xff0000);
        g.drawRect(14, 65, 100, 20);
        GameCanvas.textRenderer.setPalette(1);
        GameCanvas.textRenderer.drawText(g, url != null ? GameCanvas.texts[7] : title, 64, 78, 17);
        GameCanvas.textRenderer.setPalette(0);
        GameCanvas.textRenderer.drawText(g, GameCanvas.texts[27], 127, 160, 40);
    }

    /**
     * Codes: 1 up, 2 down, 3 left, 4 right, 5 select, 6 back. True returns to the main menu.
     */
    public static boolean handleKey(int key) {
        if (key == 5) {
            pendingUrl = url;
        }
        return key == 6;
    }
}
