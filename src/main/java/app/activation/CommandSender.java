package app.activation;

import com.selrira.midapp.ast.sdk.sdkapi.SdkException;

import java.util.Arrays;

/**
 * Sends a command to the hardware device and returns its answer without the status 90 00; any
 * other status is an SdkException.
 */
final class CommandSender {
    /**
     * Commands of the device; each is sent as its two-byte tag and an empty length.
     */
    enum Command {
        SHUTDOWN(0x20),
        GET_INFO(0x21),
        GET_VERSION(0x22),
        GET_DEVICE_ID(0x23),
        GET_CERTIFICATE(0x24);

        final int tag;

        Command(int tag) {
            this.tag = tag;
        }
    }

    private final ComponentType component;
    private final BluetoothSocket socket;
    private final int timeout;

    CommandSender(ComponentType component, BluetoothSocket socket, int timeout) {
        this.component = component;
        this.socket = socket;
        this.timeout = timeout;
    }

    byte[] execute(Command command) throws SdkException {
        return transmit(new byte[]{(byte) 0xDF, (byte) command.tag, 0});
    }

    byte[] transmit(byte[] command) throws SdkException {
        MessageBuffer out = new MessageBuffer(component);
        out.setPayload(FrameType.CONTROL, command);
        for (byte[] packet = out.nextPacket(); packet != null; packet = out.nextPacket()) {
            socket.write(packet);
            socket.awaitWrite(timeout);
        }
        MessageBuffer in = new MessageBuffer(component);
        while (in.needsMore()) {
            in.addPacket(socket.read(timeout));
        }
        byte[] answer = in.getMessage();
        if (answer.length < 2 || (answer[answer.length - 2] & 0xFF) != 0x90 || answer[answer.length - 1] != 0) {
            throw new SdkException(component, ErrorCode.ERROR_BT_TRANSFER_DATA.code);
        }
        return Arrays.copyOf(answer, answer.length - 2);
    }
}
