/*
 * Tests finding and following a Bluetooth GPS through the MIDlet, driving it with MidletHarness
 * and a child JVM that serves a track file over the emulated Bluetooth stack. Methods run in name
 * order, so the scan with no receiver runs before chooseTheDevice starts the child process, and
 * the last test kills that process. The tests share the static receiver process and NavCanvas
 * statics such as gpsStatus, autoTracking and useMiles, so each test resets what it changes. fix
 * hands single sentences to the parser directly, with no receiver involved.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Gauge;

import org.junit.AfterClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Find a Bluetooth GPS and follow it, with the receiver stand-in started by the first scan that needs it (issue 6). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GpsJobsTest {

    /**
     * Null until chooseTheDevice first needs it; the last test and stopTheReceiver both end it.
     */
    static Process receiver;

    /** Started by the first scan that needs it; until then the emulated stack has no registry. */
    static void startTheReceiver() throws Exception {
        // The child's classpath: the locations holding the Bluetooth API and the emulator's RMI
        // server, joined with the platform separator.
        String jars = jar(javax.bluetooth.LocalDevice.class) + File.pathSeparator + jar(com.intel.bluetooth.rmi.Server.class);
        // Runs the receiver source file with the emulated stack and a registry on localhost;
        // merging stderr into stdout lets one reader see every line.
        receiver = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", jars,
                "-Dbluecove.stack=emulator", "-Dbluecove.emu.rmiRegistryHost=localhost",
                "stubs/GpsReceiver.java", "stubs/gps-track.txt").redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(receiver.getInputStream()));
        // Blocks until the child reports ready, so a scan started afterwards finds its registry.
        for (String line = out.readLine(); !line.startsWith("GPS receiver ready"); line = out.readLine()) {
        }
        // Makes sure the MIDlet runs; later calls return the same canvas.
        MidletHarness.start();
    }

    /**
     * Ends the child after every test in the class, even if the last test failed before destroying
     * it.
     */
    @AfterClass
    public static void stopTheReceiver() {
        if (receiver != null) {
            receiver.destroy();
        }
    }

    static String jar(Class<?> c) throws Exception {
        // The file path of the jar or class directory from which the class was loaded.
        return new File(c.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
    }

    /** Menu row 6 through its command, waiting only for the screen it opens. */
    static void row6() throws Exception {
        NavCanvas canvas = MidletHarness.start();
        // Sends the command straight to the canvas, without the harness's idle wait, so callers
        // wait for the screen themselves.
        canvas.commandAction((Command) MidletHarness.get("gpsCommand"), canvas);
    }

    static void chooseTheDevice() throws Exception {
        // Starts the receiver only once; later calls reuse the running process.
        if (receiver == null) {
            startTheReceiver();
        }
        row6();
        BluetoothScanForm form = (BluetoothScanForm) MidletHarness.waitFor(BluetoothScanForm.class);
        // Polls every 50 ms for at most 30 s; on a timeout the assertions below fail instead.
        for (long until = System.currentTimeMillis() + 30000; !BluetoothScanForm.inquiryDone && System.currentTimeMillis() < until; ) {
            Thread.sleep(50);
        }
        // The receiver serves exactly one device.
        assertEquals(1, BluetoothScanForm.deviceList.size());
        assertEquals(NavCanvas.readMessage(63), ((Gauge) form.get(0)).getLabel());
        // Confirming picks that device and starts the service search, which sets searchDone when
        // it ends.
        MidletHarness.command((Command) MidletHarness.get("confirmCommand"), form);
        for (long until = System.currentTimeMillis() + 30000; !BluetoothScanForm.searchDone && System.currentTimeMillis() < until; ) {
            Thread.sleep(50);
        }
        MidletHarness.waitFor(NavCanvas.class);
    }

    @Test
    public void aBluetoothStackThatCannotStartEndsTheScanWithNoDevice() throws Exception {
        // No receiver runs yet, so the emulated stack finds no registry and gives no local device.
        row6();
        // With no registry the inquiry is already done once the form shows, so no polling is
        // needed.
        BluetoothScanForm form = (BluetoothScanForm) MidletHarness.waitFor(BluetoothScanForm.class);
        assertTrue(BluetoothScanForm.inquiryDone);
        assertEquals(NavCanvas.readMessage(63), ((Gauge) form.get(0)).getLabel());
        MidletHarness.press("confirmCommand");
        // A confirm with no device leaves the status text, not a URL.
        assertEquals("GPS not available", NavCanvas.gpsStatus);
    }

    @Test
    public void aDeviceIsFoundAndConfirmKeepsItsSerialPortUrl() throws Exception {
        chooseTheDevice();
        // After a confirm, gpsStatus holds the device's serial port URL; the status itself is the
        // failure message.
        assertTrue(NavCanvas.gpsStatus, NavCanvas.gpsStatus.startsWith("btspp://"));
        assertEquals(NavCanvas.readMessage(2), MidletHarness.get("infoTop"));
        assertEquals(NavCanvas.readMessage(3), MidletHarness.get("infoBottom"));
        // Once a device is chosen, menu row 6 changes from scanning to following.
        assertEquals("Follow GPS", ((String[]) MidletHarness.get("menuLabels"))[6]);
    }

    @Test
    public void followingMovesTheCursorAlongTheTrack() throws Exception {
        // Chooses a device only if none is chosen yet, for example when this test runs alone.
        if (!NavCanvas.gpsStatus.startsWith("btspp://")) {
            chooseTheDevice();
        }
        // Off, so the cursor goes to each raw fix without snapping to a way.
        NavCanvas.autoTracking = false;
        MidletHarness.show(3, 1100, 1000);
        row6();
        List<String> seen = new ArrayList<>();
        // Samples the cursor every 5 ms for up to 20 s, stopping once the last track point is
        // seen, and records only changes.
        for (long until = System.currentTimeMillis() + 20000; System.currentTimeMillis() < until && !seen.contains("1140,1160"); ) {
            String at = MidletHarness.cursorPoint();
            if (seen.isEmpty() || !seen.get(seen.size() - 1).equals(at)) {
                seen.add(at);
            }
            Thread.sleep(5);
        }
        // Key 1 ends the following loop; idle then waits for the loader thread.
        MidletHarness.start().keyPressed(Canvas.KEY_NUM1);
        MidletHarness.idle();
        assertFalse((Boolean) MidletHarness.get("busy"));
        // The valid fixes in turn; the void fix (y 1080), the quality-0 fix (y 1120) and the one
        // outside the map are skipped.
        int first = seen.indexOf("1100,1050");
        assertTrue(seen.toString(), first >= 0);
        String[] track = {"1100,1050", "1100,1070", "1100,1090", "1100,1110", "1100,1130", "1100,1150", "1120,1160", "1140,1160"};
        for (int i = 0; i < track.length; i++) {
            assertEquals(seen.toString(), track[i], seen.get(first + i));
        }
        // 10 knots × 1.852 = 18.52 km/h, shown as 18.5.
        assertTrue(((String) MidletHarness.get("infoTop")).startsWith("18.5 kmh N47"));

        // A chosen device that cannot be reached: following ends at once and names the failure.
        String chosen = NavCanvas.gpsStatus;
        // An address the receiver does not serve.
        NavCanvas.gpsStatus = "btspp://0B1000000099:1;authenticate=false;encrypt=false;master=false";
        MidletHarness.show(3, 1100, 1000);
        row6();
        MidletHarness.idle();
        assertFalse((Boolean) MidletHarness.get("busy"));
        assertTrue((String) MidletHarness.get("infoTop"), ((String) MidletHarness.get("infoTop")).contains("0B1000000099"));
        // Restores the chosen URL for the tests that follow.
        NavCanvas.gpsStatus = chosen;
    }

    /** Hands one sentence to the parser as the GPS loop does, and returns where it would go. */
    static String fix(String sentence) throws Exception {
        // Puts the sentence where the GPS loop would, then calls parseGpsFix by reflection; the
        // result reads "repaintPending targetX,targetY infoTop".
        MidletHarness.set("gpsSentence", sentence);
        MidletHarness.start();
        MidletHarness.call("parseGpsFix");
        return MidletHarness.get("repaintPending") + " " + MidletHarness.get("targetX") + "," + MidletHarness.get("targetY")
                + " " + MidletHarness.get("infoTop");
    }

    @Test
    public void theParserSkipsBadFixesAndGivesTheSpeedInBothUnits() throws Exception {
        NavCanvas.autoTracking = false;
        NavCanvas.useMiles = false;
        assertTrue(fix("$GPRMC,120000,A,4729.7273,N,01130.0000,E,010.0,000.0,181226,,").startsWith("true 1100,1050 18.5 kmh"));
        // A rejected fix leaves repaintPending false and the target at the last good point,
        // 1100,1050: here status V, then GGA quality 0, then a latitude off the map.
        assertTrue(fix("$GPRMC,120000,V,4729.9455,N,01130.0000,E,010.0,000.0,181226,,").startsWith("false 1100,1050"));
        assertTrue(fix("$GPGGA,120007,4730.1091,N,01130.0000,E,0,00,0.0,500.0,M,,,,").startsWith("false 1100,1050"));
        assertTrue(fix("$GPRMC,120009,A,4800.0000,N,01130.0000,E,010.0,000.0,181226,,").startsWith("false 1100,1050"));
        // The GGA fix carries no speed, so 0.0 km/h is shown.
        assertTrue(fix("$GPGGA,120002,4729.8364,N,01130.0000,E,1,08,1.0,500.0,M,,,,").startsWith("true 1100,1070 0.0 kmh"));
        // A fraction of the minutes with a leading zero: 0.0546 minutes north of 47 30.
        assertTrue(fix("$GPRMC,120006,A,4730.0546,N,01130.0000,E,010.0,000.0,181226,,").startsWith("true 1100,1110"));
        // 20 knots are 37.04 km/h: the tenths digit is 0.
        assertTrue(fix("$GPRMC,120000,A,4729.7273,N,01130.0000,E,020.0,000.0,181226,,").startsWith("true 1100,1050 37.0 kmh"));
        // With auto-tracking, every fix after the first snaps to the nearest way and adds its name.
        NavCanvas.autoTracking = true;
        // Clears tracking so the next fix counts as the first and is not snapped.
        MidletHarness.set("gpsTracking", Boolean.FALSE);
        MidletHarness.show(3, 1100, 1060);
        assertTrue(fix("$GPRMC,120000,A,4729.7273,N,01130.0000,E,010.0,000.0,181226,,").startsWith("true 1100,1050 18.5 kmh N47"));
        assertEquals("true 1100,1070 18.5 kmh MARKET STREET",
                fix("$GPRMC,120000,A,4729.8364,N,01130.0000,E,010.0,000.0,181226,,"));
        NavCanvas.autoTracking = false;
        NavCanvas.useMiles = true;
        // 10 knots × 1.15078 = 11.5 mph; 8.7 knots give 10.01, shown as 10.0.
        assertTrue(fix("$GPRMC,120000,A,4729.7273,N,01130.0000,E,010.0,000.0,181226,,").startsWith("true 1100,1050 11.5 mph"));
        assertTrue(fix("$GPRMC,120000,A,4729.7273,N,01130.0000,E,008.7,000.0,181226,,").startsWith("true 1100,1050 10.0 mph"));
        // Restores km/h for later tests.
        NavCanvas.useMiles = false;
    }

    @Test
    public void withTheReceiverGoneAScanAgainOffersNoEarlierDevice() throws Exception {
        receiver.destroy();
        // Waiting until the process has ended ensures the scan below sees no registry.
        receiver.waitFor();
        NavCanvas.gpsStatus = "GPS not available"; // as before a device is chosen: row 6 scans
        row6();
        MidletHarness.waitFor(BluetoothScanForm.class);
        // The earlier device is not offered again.
        assertEquals(0, BluetoothScanForm.deviceList.size());
        MidletHarness.press("confirmCommand");
        // Message 2 is what a chosen device leaves in the top line; it must not appear here.
        assertNotEquals(NavCanvas.readMessage(2), MidletHarness.get("infoTop"));
        assertEquals("GPS not available", NavCanvas.gpsStatus);
    }
}
