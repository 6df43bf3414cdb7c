package unnamed;

import javax.bluetooth.RemoteDevice;

/**
 * Connects the client to the device chosen in the list. The service search and the link block,
 * so this runs on a thread of its own.
 */
final class SearchTask implements Runnable {
    private final Connection client;
    private final RemoteDevice device;

    SearchTask(BluetoothSearch search) {
        this.client = (Connection) search.connection;
        // The device is taken from the list once, here, so a later change to the selection or list
        // does not change what run connects to.
        this.device = (RemoteDevice) search.devices.elementAt(search.selectedIndex);
        // Back to the scanning phase, so that the next left soft key cancels this search instead
        // of starting another one.
        search.scanPhase = 1;
    }

    public void run() {
        this.client.connect(this.device);
    }
}
