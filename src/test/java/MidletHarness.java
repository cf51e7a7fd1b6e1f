import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the MIDlet in MicroEmulator's headless host, as the tests' one way in. It begins behind
 * the map check: the sample map carries no signature, so the test sets by reflection what a signed
 * map leaves (static zoomLevel 1 before the canvas is built, autoZoom true after).
 */
final class MidletHarness {

    private static NavCanvas canvas;

    static synchronized NavCanvas start() throws Exception {
        if (canvas == null) {
            set("zoomLevel", (byte) 1);
            org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "VGPS"});
            long until = System.currentTimeMillis() + 20000;
            while ((VGPS.getGame() == null || current() != VGPS.getGame()) && System.currentTimeMillis() < until) {
                Thread.sleep(50);
            }
            canvas = VGPS.getGame();
            set("autoZoom", Boolean.TRUE);
        }
        return canvas;
    }

    /** The screen that the host shows now. */
    static Displayable current() throws Exception {
        return Display.getDisplay((MIDlet) get("midlet")).getCurrent();
    }

    static Object get(String name) throws Exception {
        return field(name).get(null);
    }

    static void set(String name, Object value) throws Exception {
        field(name).set(null, value);
    }

    static Image image() throws Exception {
        return (Image) get("offscreenImage");
    }

    /** The RGB colour of the canvas image at (x, y). */
    static int pixel(int x, int y) throws Exception {
        int[] rgb = new int[1];
        image().getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    private static Field field(String name) throws Exception {
        Field f = NavCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
