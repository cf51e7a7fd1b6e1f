import java.io.DataInputStream;
import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;

/**
 * The Bluetooth scan form is in charge of doing the search for nearby
 * Bluetooth devices and services.
 */
public final class BluetoothScanForm extends Form implements DiscoveryListener {

    static ChoiceGroup deviceList; // list of all the available devices received from the Inquiry stage
    private static NavCanvas owner;

    private static Vector devices = new Vector(); // list of all the discovered devices
    private RemoteDevice selectedDevice = null; // the device we want to work with

    // Bluetooth management
    private static LocalDevice localDevice;
    private static DiscoveryAgent discoveryAgent;

    // service search UUIDs
    private static final UUID serviceUuid = new UUID(0x100);
    private static UUID[] serviceUuids;
    static byte deviceCount = 0;
    private static Gauge progressGauge;
    // status
    static boolean inquiryDone = false;
    static boolean searchDone = false;

    // constructor
    /**
     * The constructor for this form.
     * 
     * @param title
     * @param owner
     */
    public BluetoothScanForm(final String title, final NavCanvas owner) {
        // call the constructor of Form
        super(title);

        this.owner = owner;

        // init service UUID list
        serviceUuids = new UUID[1];
        serviceUuids[0] = serviceUuid;

        // constructor for the spinner gauge
        progressGauge = new Gauge(readString(0x3C), false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);
        this.append(progressGauge);

        // constructor for the list of devices
        deviceList = new ChoiceGroup("", Choice.EXCLUSIVE);
        this.append(deviceList);

        inquiryDone = false;
        devices.removeAllElements();
        deviceCount = 0;

        // Inquiry stage: search for other devices
        try {
            localDevice = LocalDevice.getLocalDevice();
            discoveryAgent = localDevice.getDiscoveryAgent();
            discoveryAgent.startInquiry(DiscoveryAgent.GIAC, this);
        } catch (Exception ex) {
            inquiryCompleted(DiscoveryListener.INQUIRY_ERROR);
        }
    }

    // async method, called whenever a device is found
    /**
     * Calls when a bluetooth device was discovered.
     * 
     * @param device
     * @param deviceClass
     */
    public final void deviceDiscovered(final RemoteDevice device, final DeviceClass deviceClass) {
        try {
            deviceList.append(device.getFriendlyName(false), null);
            devices.addElement(device); // keep track of all the devices found
            deviceCount++;
        } catch (Exception ex) {
        }
    }

    // async method, called whenever an Inquiry action has completed
    // (see discoveryAgent.startInquiry())
    /**
     * Calls when an inquiry action completes.
     * 
     * @param discType
     */
    public final void inquiryCompleted(final int discType) {
        progressGauge.setLabel(readString(0x3F));
        progressGauge.setValue(0);
        inquiryDone = true;
    }

    // search for services (after inquiry completed)
    /**
     * Searches for services after inquiry is completed.
     * 
     * @param index
     */
    public final void selectDevice(final int index) {
        // stop the display
        progressGauge.setLabel(readString(0x40));
        progressGauge.setValue(2);

        // get the selected device
        searchDone = false;

        try {
            selectedDevice = (RemoteDevice) devices.elementAt(index);

            // search for services in the selected device and port
            discoveryAgent.searchServices(null, serviceUuids, selectedDevice, this);
        } catch (Exception ex) {
            serviceSearchCompleted(0, DiscoveryListener.SERVICE_SEARCH_ERROR);
        }
    }

    // async method, called when services are found
    /**
     * Calls when the services are discovered.
     * 
     * @param transID
     * @param servRecord
     */
    public final void servicesDiscovered(final int transID, final ServiceRecord[] servRecord) {
        for (int i = 0; i < servRecord.length; i++)
            NavCanvas.gpsStatus = servRecord[i].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
    }

    // async method, called when a service search has completed
    /**
     * Calls when the service search completes.
     * 
     * @param transID
     * @param respCode
     */
    public final void serviceSearchCompleted(final int transID, final int respCode) {
        // stop the display
        progressGauge.setLabel(readString(0x41));
        progressGauge.setValue(0);
        searchDone = true;
    }

    // reads the indexed UTF string from the "ms" resource
    private final String readString(final int index) {
        String str = "";

        try {
            final DataInputStream file = new DataInputStream(getClass().getResourceAsStream("ms"));
            file.skip(index << 1);
            file.skip(file.readShort());
            str = file.readUTF();
            file.close();
        } catch (Exception ex) {
            ;
        }
        return str;
    }

}
