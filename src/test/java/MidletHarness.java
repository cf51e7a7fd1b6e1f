import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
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

    private static final Class<?>[] APP = {VGPS.class, NavCanvas.class, SearchForm.class, BluetoothScanForm.class};
    private static final Map<Field, Object> FRESH = new HashMap<>();
    private static NavCanvas canvas;

    static synchronized NavCanvas start() throws Exception {
        if (canvas == null) {
            for (Class<?> c : APP) { // the static state of a fresh VM, for restart
                for (Field f : c.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                        f.setAccessible(true);
                        FRESH.put(f, copy(f.get(null)));
                    }
                }
            }
            launch(false);
        }
        return canvas;
    }

    /**
     * After the MIDlet has ended, starts it again as a new VM would: the classes' static state as
     * it was before the first start, the same record stores.
     */
    static synchronized NavCanvas restart() throws Exception {
        for (Map.Entry<Field, Object> e : FRESH.entrySet()) {
            e.getKey().set(null, copy(e.getValue()));
        }
        launch(true);
        return canvas;
    }

    private static void launch(boolean again) throws Exception {
        set("zoomLevel", (byte) 1);
        if (again) {
            ((org.microemu.app.Common) org.microemu.MIDletBridge.getMicroEmulator()).initMIDlet(true);
        } else {
            org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "VGPS"});
        }
        long until = System.currentTimeMillis() + 20000;
        while ((VGPS.getCanvas() == null || current() != VGPS.getCanvas()) && System.currentTimeMillis() < until) {
            Thread.sleep(50);
        }
        canvas = VGPS.getCanvas();
        set("autoZoom", Boolean.TRUE);
    }

    private static Object copy(Object value) {
        if (value == null || !value.getClass().isArray()) {
            return value;
        }
        Object array = Array.newInstance(value.getClass().getComponentType(), Array.getLength(value));
        System.arraycopy(value, 0, array, 0, Array.getLength(value));
        return array;
    }

    /** Shows the map at a zoom level with the cursor in the screen centre on a map point. */
    static void show(int zoom, int mapX, int mapY) throws Exception {
        set("menuOpen", Boolean.FALSE);
        set("zoomLevel", (byte) zoom);
        set("cursorX", 88);
        set("cursorY", 110);
        set("viewX", mapX * zoom - 88);
        set("viewY", mapY * zoom + 110);
        call("loadTileData");
        set("fullRedraw", Boolean.TRUE);
        set("routeDirty", Boolean.FALSE);
        call("render");
        idle();
    }

    /** What the host does for a key press, then waits for the loader thread and the repaint. */
    static void key(int keyCode) throws Exception {
        canvas.keyPressed(keyCode);
        idle();
    }

    /** Picks a menu row through its command and returns the screen it opens. */
    static Displayable pick(String rowCommand, Class<?> screen) throws Exception {
        command((Command) get(rowCommand), canvas);
        return waitFor(screen);
    }

    /** Gives the shown screen one of its commands, which returns to the map. */
    static void press(String command) throws Exception {
        command((Command) get(command), current());
        waitFor(NavCanvas.class);
    }

    /** Hands a command to the canvas's command listener, as the host does. */
    static void command(Command c, Displayable d) throws Exception {
        Method m = Displayable.class.getDeclaredMethod("getCommandListener");
        m.setAccessible(true);
        ((CommandListener) m.invoke(d)).commandAction(c, d);
        idle();
    }

    /** Waits until no LoaderThread runs and the canvas has painted. */
    static void idle() throws Exception {
        for (long until = System.currentTimeMillis() + 20000; loading() && System.currentTimeMillis() < until; ) {
            Thread.sleep(20);
        }
        canvas.serviceRepaints();
    }

    /** Whether a LoaderThread (FIRE and menu rows 5 and 6) still runs. */
    static boolean loading() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof LoaderThread && t.isAlive()) {
                return true;
            }
        }
        return false;
    }

    /** The map point under the cursor, as "x,y". */
    static String cursorPoint() throws Exception {
        int zoom = (Byte) get("zoomLevel");
        return ((Integer) get("viewX") + (Integer) get("cursorX")) / zoom + "," + ((Integer) get("viewY") - (Integer) get("cursorY")) / zoom;
    }

    static void call(String name) throws Exception {
        Method m = NavCanvas.class.getDeclaredMethod(name);
        m.setAccessible(true);
        m.invoke(canvas);
    }

    /** Waits until the host shows a screen of this class, and returns it. */
    static Displayable waitFor(Class<?> screen) throws Exception {
        long until = System.currentTimeMillis() + 20000;
        while (!screen.isInstance(current()) && System.currentTimeMillis() < until) {
            Thread.sleep(20);
        }
        return current();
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

    /** Counts the pixels of one colour on a line of the canvas image. */
    static int count(int x, int y, int dx, int dy, int steps, int colour) throws Exception {
        int n = 0;
        for (int i = 0; i < steps; i++) {
            if (pixel(x + i * dx, y + i * dy) == colour) {
                n++;
            }
        }
        return n;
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
