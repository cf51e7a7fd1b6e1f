/*
 * MIDlet entry point that records the first-start time in a record store, shows a loading screen
 * while it builds the single navigation canvas, and exposes that canvas statically for the loader
 * thread.
 */
import java.util.Calendar;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class VGPS extends MIDlet {

    // seconds timestamp of the first start, kept in the "data" record store
    public static long timestamp;

    // current application state
    public static int state;

    private static NavCanvas canvas;

    public VGPS() {
        state = 0;
        new Bootstrap();

        {
            // Current time in seconds; it is written only when the store is empty, then replaced
            // by record 1's value, so later starts keep the first start's time.
            timestamp = Calendar.getInstance().getTime().getTime() / 1000;
            final byte[] ss = Long.toString(timestamp).getBytes();
            try {
                final RecordStore rs = RecordStore.openRecordStore("data", true);
                if (rs.getNumRecords() == 0)
                    rs.addRecord(ss, 0, ss.length);
                // Record IDs start at 1, so this is the first record ever added.
                final byte[] b = rs.getRecord(1);
                rs.closeRecordStore();
                // If any record-store step throws, timestamp keeps the current time.
                timestamp = Long.parseLong(new String(b));
            } catch (Exception e) {;}
        }
    }

    /**
     * Starts a background thread that runs the canvas's moveByAction.
     */
    public final void startLoader() {
        LoaderThread loader = new LoaderThread(this);
        loader.start();
    }

    protected final void startApp() {
        // startApp runs again after a pause; the null check builds the canvas only once.
        if (canvas == null) {
            showScreen(new LoadingCanvas());
            System.gc();
            canvas = new NavCanvas(this);
            state = 0;
            showScreen(canvas);
        }
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
    }

    public final void exitApp() {
        notifyDestroyed();
    }

    public final void showScreen(Displayable d) {
        Display.getDisplay(this).setCurrent(d);
    }

    static NavCanvas getCanvas() {
        return canvas;
    }

}
