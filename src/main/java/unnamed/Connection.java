package unnamed;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * The client end of the link. open() starts the device inquiry, and SearchTask then connects to
 * the device chosen. Only final results are reported: every code ends the search's scan phase.
 */
public final class Connection extends Session implements DiscoveryListener {
    /**
     * Set by run. cancel does nothing before then, and connect needs it to be set.
     */
    private DiscoveryAgent agent;
    /**
     * The transaction id of the last service search, which cancelServiceSearch takes.
     */
    private int searchId;
    /**
     * Guarded by this object's monitor. connect waits until serviceSearchCompleted clears it.
     */
    private boolean searching;
    /**
     * Set by servicesDiscovered during a search. If it is still null when the search ends, the
     * service was not found.
     */
    private ServiceRecord[] records;

    Connection(String uuid, BluetoothSearch dataListener, BluetoothSearch stateListener,
            BluetoothSearch searchListener) {
        super(uuid, dataListener, stateListener, searchListener);
    }

    /**
     * Starts the inquiry; it ends in inquiryCompleted.
     */
    public void run() {
        // The device list stays hidden while services holds records, so a new scan clears it.
        this.resultListener.services = null;
        // A null device ends run here without a call to onSearchResult.
        LocalDevice device = this.localDevice();
        if (device == null) {
            return;
        }
        this.agent = device.getDiscoveryAgent();
        try {
            // startInquiry returns false when the inquiry cannot start. Both that and an exception
            // report 12.
            if (!this.agent.startInquiry(DiscoveryAgent.GIAC, this)) {
                this.resultListener.onSearchResult(12);
            }
        } catch (Exception e) {
            this.resultListener.onSearchResult(12);
        }
    }

    /**
     * Stops the inquiry (which then reports 9 with the devices found so far) or the service
     * search (which then reports 5, unless the service was already found).
     */
    public void cancel() {
        if (this.agent != null) {
            this.agent.cancelInquiry(this);
            this.agent.cancelServiceSearch(this.searchId);
        }
    }

    /**
     * Looks for the game's service on the device and connects to it. It blocks until the link
     * ends, which is why SearchTask runs it on a thread of its own.
     */
    void connect(RemoteDevice device) {
        this.records = null;
        this.searching = true;
        try {
            // A null attribute set asks for the default attributes only. false builds a 128-bit
            // UUID from the hex string.
            this.searchId = this.agent.searchServices(null, new UUID[] {new UUID(this.uuid, false)}, device, this);
        } catch (Exception e) {
            this.resultListener.onSearchResult(10);
            return;
        }
        synchronized (this) {
            // A loop, so that a spurious wake-up or an interrupt cannot end the wait before the
            // search completes.
            while (this.searching) {
                try {
                    this.wait();
                } catch (InterruptedException e) {
                }
            }
        }
        if (this.closed) {
            // close() came during the search; a link opened now would have no reader.
            return;
        }
        if (this.records == null) {
            this.resultListener.onSearchResult(5);
            return;
        }
        // Stored before connecting, which keeps the device list hidden (see run).
        this.resultListener.services = this.records;
        // Only the first record is used. The URL asks for no authentication or encryption, and
        // false lets either side be master.
        String url = this.records[0].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
        if (url == null) {
            this.resultListener.onSearchResult(7);
            return;
        }
        StreamConnection link;
        try {
            link = (StreamConnection) Connector.open(url);
        } catch (Exception e) {
            this.resultListener.onSearchResult(11);
            return;
        }
        this.attach(link);
    }

    public void deviceDiscovered(RemoteDevice device, DeviceClass deviceClass) {
        // An inquiry may report a device more than once.
        if (!this.resultListener.devices.contains(device)) {
            this.resultListener.devices.addElement(device);
        }
    }

    public void inquiryCompleted(int discType) {
        // Code 9 copies one friendly name per device into names, which must have room for them.
        this.resultListener.names = new String[this.resultListener.devices.size()];
        this.resultListener.onSearchResult(9);
    }

    public void servicesDiscovered(int transID, ServiceRecord[] serviceRecords) {
        this.records = serviceRecords;
    }

    public synchronized void serviceSearchCompleted(int transID, int respCode) {
        // Runs under the monitor, so connect's wait sees the flag cleared. respCode is not read:
        // connect decides by whether records was set.
        this.searching = false;
        this.notifyAll();
    }
}
