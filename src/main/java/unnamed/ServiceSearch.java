package unnamed;

/**
 * Creates the two ends of the Bluetooth (JSR-82 serial port) link. BluetoothSearch opens the
 * link it gets from getServer() or getClient().
 */
public final class ServiceSearch {
    /**
     * The game's own service UUID (128 bits). The server registers it and a client given no
     * UUID looks for it.
     */
    static final String GAME_UUID = "f0e0d0c0b0a090807060504030201000";

    /**
     * Created on the first call to getInstance; every later call returns the same instance.
     */
    private static ServiceSearch instance;
    private Session server;
    private Session client;

    public static ServiceSearch getInstance() {
        if (instance == null) {
            instance = new ServiceSearch();
        }
        return instance;
    }

    /**
     * The server reports its results (onSearchResult) to the same listener as its state.
     */
    public void startServer(String uuid, BluetoothSearch dataListener, BluetoothSearch stateListener) {
        // Replaces any earlier server session; only the latest one is returned by getServer.
        this.server = new Session(uuid, dataListener, stateListener, stateListener);
    }

    /**
     * A null UUID means the game's own one, as registered by startServer.
     */
    public void startClient(String uuid, BluetoothSearch dataListener, BluetoothSearch stateListener,
            BluetoothSearch searchListener) {
        // Connection must be a Session, since it is stored in the client field.
        this.client = new Connection(uuid == null ? GAME_UUID : uuid, dataListener, stateListener, searchListener);
    }

    /**
     * Null until startServer has been called.
     */
    public Session getServer() {
        return this.server;
    }

    /**
     * Null until startClient has been called.
     */
    public Session getClient() {
        return this.client;
    }
}
