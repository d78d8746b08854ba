package app.activation;

/**
 * State of the connection to the hardware device (BluetoothTransport).
 */
enum ConnectionState {
    UNINITIALIZED,
    UNCONNECTED,
    CONNECTING,
    CONNECTED,
    /** an error ended the connection */
    FINAL_STATE
}
