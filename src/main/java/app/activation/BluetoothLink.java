package app.activation;

/**
 * The hardware device as the native side reaches it: AstSdkImpl.init makes one around the
 * Bluetooth transport and hands it over (SdkInterface.setBtDevice).
 */
public final class BluetoothLink {
    private static BluetoothLink instance;

    private final BluetoothTransport transport;

    public BluetoothLink(BluetoothTransport transport) {
        this.transport = transport;
        instance = this;
    }

    public static BluetoothLink getInstance() {
        return instance;
    }

    /**
     * At SDK creation: the link of an earlier SDK is dropped.
     */
    public static void init() {
        instance = null;
    }

    /**
     * The names of the paired hardware devices in reach, or null if the search failed (alerted).
     */
    public Object[] discover() {
        return transport.discover();
    }

    /**
     * 0 once connected to the paired device of that name, -1 if that failed (alerted).
     */
    public int connect(String name) {
        return transport.connect(name);
    }

    public void release() {
        transport.release();
    }
}
