/*
 * Keeps one RFCOMM connection at a time to a Bluetooth device and turns its byte stream into whole
 * packets. connect replaces any earlier connection and starts a reader thread, which feeds a queue
 * that read drains; write and awaitWrite go straight to the output stream. When the reader stops,
 * it posts an empty sentinel, so a waiting read fails at once instead of at its timeout.
 */
package app.activation;

import android.bluetooth.BluetoothDevice;

import com.selrira.midapp.ast.sdk.sdkapi.SdkException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The serial (RFCOMM) connection to the hardware device. A reader thread puts each received
 * packet (see MessageBuffer) in a queue, from which read takes it within a timeout.
 */
final class BluetoothSocket {
    private static final String TAG = LogHelper.tagFor(BluetoothSocket.class);
    /**
     * The standard Serial Port Profile UUID.
     */
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Told apart by identity. Real packets are at least 3 bytes long, so the sentinel cannot be
     * mistaken for one.
     */
    private static final byte[] CLOSED = new byte[0];

    private final ComponentType component;
    private final BlockingQueue<byte[]> received = new LinkedBlockingQueue<byte[]>();
    private android.bluetooth.BluetoothSocket socket;
    private OutputStream out;
    private InputStream reading;

    BluetoothSocket(ComponentType component, BluetoothTransport transport) {
        this.component = component;
    }

    /**
     * Connects to the device and starts reading; false if that fails.
     */
    synchronized boolean connect(BluetoothDevice device) {
        // Any earlier socket is closed first, which makes its reader's stream fail and stop.
        close();
        try {
            socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
            socket.connect();
            out = socket.getOutputStream();
            final InputStream in = socket.getInputStream();
            reading = in;
            // Drops packets, or a sentinel, still queued from an earlier connection before the new
            // reader starts.
            received.clear();
            new Thread("bt-reader") {
                @Override
                public void run() {
                    readPackets(in);
                }
            }.start();
            return true;
        } catch (IOException e) {
            LogHelper.LOG.tag(TAG).text("connect failed").error(e).log();
            close();
            return false;
        }
    }

    private void readPackets(InputStream in) {
        try {
            while (true) {
                byte[] header = readFully(in, 3);
                // Header byte 2 gives the payload length, and the mask keeps it in 0–255, so 0xFF
                // means 255 bytes, not -1. For example, header 01 02 05 yields an 8-byte packet.
                byte[] data = readFully(in, header[2] & 0xFF);
                byte[] packet = new byte[3 + data.length];
                System.arraycopy(header, 0, packet, 0, 3);
                System.arraycopy(data, 0, packet, 3, data.length);
                received.put(packet);
            }
        } catch (Exception e) {
            LogHelper.LOG.tag(TAG).text("reader stopped").arg(e).log();
            synchronized (this) {
                // Only the reader of the current stream posts the sentinel, so an old reader that
                // fails after a new connect does not end reads on the new connection.
                if (in == reading) {
                    received.offer(CLOSED);
                }
            }
        }
    }

    private static byte[] readFully(InputStream in, int length) throws IOException {
        byte[] result = new byte[length];
        // Loops because read may return fewer bytes than asked for; reaching the end of the stream
        // before length bytes is an error.
        for (int offset = 0; offset < length; ) {
            int read = in.read(result, offset, length - offset);
            if (read < 0) {
                throw new IOException("closed");
            }
            offset += read;
        }
        return result;
    }

    /**
     * The next received packet; none within the timeout, or a closed connection, is an
     * SdkException.
     */
    byte[] read(int timeoutMs) throws SdkException {
        byte[] packet;
        try {
            packet = received.poll(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // The interrupt flag is restored, and the interruption is reported like a timeout.
            Thread.currentThread().interrupt();
            packet = null;
        }
        // The sentinel is consumed once; a later read waits out its full timeout.
        if (packet == null || packet == CLOSED) {
            throw new SdkException(component, ErrorCode.ERROR_BT_READ_TIMEOUT.code);
        }
        return packet;
    }

    synchronized void write(byte[] packet) throws SdkException {
        try {
            if (out == null) {
                throw new IOException("not connected");
            }
            out.write(packet);
        } catch (IOException e) {
            throw new SdkException(component, ErrorCode.ERROR_BT_TRANSFER_DATA.code);
        }
    }

    /**
     * Waits until the written packets have left (the stream is flushed).
     */
    synchronized void awaitWrite(int timeoutMs) throws SdkException {
        try {
            if (out != null) {
                out.flush();
            }
        } catch (IOException e) {
            throw new SdkException(component, ErrorCode.ERROR_BT_TRANSFER_DATA.code);
        }
    }

    synchronized void close() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                LogHelper.LOG.tag(TAG).text("close failed").arg(e).log();
            }
            socket = null;
            out = null;
        }
    }
}
