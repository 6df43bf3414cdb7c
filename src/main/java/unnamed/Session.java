package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

/**
 * One end of the Bluetooth serial-port link, by itself the server end. open() returns at once;
 * a thread of its own registers the service, waits for the client and then reads the link.
 */
public class Session implements Runnable {
    final String uuid;
    final BluetoothSearch dataListener;
    final BluetoothSearch stateListener;
    /** Gets the onSearchResult codes. */
    final BluetoothSearch resultListener;
    /** Set by close(), after which a failing call is the close itself and is not reported. */
    volatile boolean closed;
    private StreamConnectionNotifier notifier;
    private StreamConnection link;
    private InputStream in;
    private OutputStream out;

    Session(String uuid, BluetoothSearch dataListener, BluetoothSearch stateListener,
            BluetoothSearch resultListener) {
        this.uuid = uuid;
        this.dataListener = dataListener;
        this.stateListener = stateListener;
        this.resultListener = resultListener;
    }

    public void open() {
        // Every call starts one more thread running run(), so call it once per session.
        new Thread(this).start();
    }

    public void run() {
        LocalDevice device = this.localDevice();
        if (device == null) {
            return;
        }
        try {
            // General inquiry access, so that a client's ordinary inquiry can find this device.
            device.setDiscoverable(DiscoveryAgent.GIAC);
            // A btspp URL on localhost registers a serial-port service for the UUID and returns
            // its notifier.
            this.notifier = (StreamConnectionNotifier) Connector.open("btspp://localhost:" + this.uuid);
        } catch (Exception e) {
            // Code 10: the device could not be made discoverable or the service could not be
            // registered.
            this.resultListener.onSearchResult(10);
            return;
        }
        if (this.closed) {
            // close() came before the service was registered, so it could not unregister it.
            this.close();
            return;
        }
        // Any code but 0, 2, 10 and 11 means "waiting for a client".
        this.resultListener.onSearchResult(1);
        StreamConnection accepted;
        try {
            // Blocks until a client connects; close() closing the notifier makes it throw.
            accepted = this.notifier.acceptAndOpen();
        } catch (Exception e) {
            if (!this.closed) {
                this.resultListener.onSearchResult(11);
            }
            return;
        }
        // attach runs the read loop on this thread, so run() returns only when the link ends.
        this.attach(accepted);
    }

    /**
     * The local device, or null once 0 (Bluetooth is off) or 2 (no usable JSR-82) is reported.
     */
    LocalDevice localDevice() {
        try {
            return LocalDevice.getLocalDevice();
        } catch (BluetoothStateException e) {
            this.resultListener.onSearchResult(0);
        } catch (Throwable e) {
            this.resultListener.onSearchResult(2);
        }
        return null;
    }

    /**
     * Opens the streams of a new link, reports it connected, then passes every chunk read to
     * onData until the link ends.
     */
    void attach(StreamConnection link) {
        // Kept before the streams open, so close() can still close the link if opening them fails.
        this.link = link;
        try {
            this.in = link.openInputStream();
            this.out = link.openOutputStream();
        } catch (IOException e) {
            this.resultListener.onSearchResult(11);
            return;
        }
        this.stateListener.onStateChanged(1);
        // A longer message reaches onData in several chunks of at most 256 bytes.
        byte[] buffer = new byte[256];
        try {
            int count;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((count = this.in.read(buffer)) > 0) {
                // A fresh array for each chunk, because the next read overwrites buffer.
                byte[] chunk = new byte[count];
                System.arraycopy(buffer, 0, chunk, 0, count);
                this.dataListener.onData(chunk);
            }
        } catch (IOException e) {
        }
        // The stream ended or failed: the peer is gone, unless close() ended it here.
        if (!this.closed) {
            this.stateListener.onStateChanged(4);
        }
    }

    /**
     * Reports nothing: the caller leaves the link on purpose.
     */
    public void close() {
        // Set before anything is closed, so that run() and attach() see it when their blocked
        // calls fail.
        this.closed = true;
        try {
            if (this.in != null) {
                this.in.close();
            }
            if (this.out != null) {
                this.out.close();
            }
            if (this.link != null) {
                this.link.close();
            }
            if (this.notifier != null) {
                this.notifier.close();
            }
        } catch (IOException e) {
        }
    }

    public void write(byte[] data) throws IOException {
        // out is set only in attach(), so writing before a client has connected fails.
        this.out.write(data);
        // Flushed at once, so each message goes out without waiting for more data.
        this.out.flush();
    }
}
