/*
 * Stand-in for a Bluetooth GPS receiver, a device that is not rebuilt here. It runs on BlueCove's
 * emulated Bluetooth stack (bluecove-emu), hosting the emulator's RMI registry on localhost when
 * none runs yet, makes itself discoverable, offers a serial-port (btspp) service and streams the
 * NMEA sentences of a track file to every client, with their checksums, over and over.
 * Run before the program: java -cp <bluecove and bluecove-emu jars> -Dbluecove.stack=emulator
 *     -Dbluecove.emu.rmiRegistryHost=localhost stubs/GpsReceiver.java stubs/gps-track.txt
 */
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public class GpsReceiver {

    public static void main(String[] args) throws Exception {
        final List<String> track = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(args[0]), StandardCharsets.US_ASCII)) {
            if (line.startsWith("$")) {
                int sum = 0;
                for (int i = 1; i < line.length(); i++) {
                    sum ^= line.charAt(i);
                }
                track.add(String.format("%s*%02X\r\n", line, sum));
            }
        }
        try { // the emulator's registry and device manager, on port 8090
            com.intel.bluetooth.rmi.Server.start(null);
        } catch (RuntimeException e) {
            System.out.println("emulator registry already running: " + e.getMessage());
        }
        LocalDevice device = LocalDevice.getLocalDevice();
        device.setDiscoverable(DiscoveryAgent.GIAC);
        StreamConnectionNotifier notifier = (StreamConnectionNotifier) Connector.open(
                "btspp://localhost:" + new UUID(0x1101) + ";name=GPS receiver");
        System.out.println("GPS receiver ready: " + device.getBluetoothAddress());
        while (true) {
            final StreamConnection client = notifier.acceptAndOpen();
            new Thread() {
                public void run() {
                    try (OutputStream out = client.openOutputStream()) {
                        for (int i = 0; ; i = (i + 1) % track.size()) {
                            out.write(track.get(i).getBytes(StandardCharsets.US_ASCII));
                            out.flush();
                            Thread.sleep(250);
                        }
                    } catch (Exception e) {
                        System.out.println("client gone: " + e);
                    }
                }
            }.start();
        }
    }
}
