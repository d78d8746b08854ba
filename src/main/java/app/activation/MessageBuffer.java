package app.activation;

import com.selrira.midapp.ast.sdk.sdkapi.SdkException;

import java.io.ByteArrayOutputStream;

/**
 * One message to or from the hardware device, cut into packets. A packet is a frame byte (the
 * FrameType value, or 0x02 for a wait request), a flag byte (0x80: more packets follow), the data
 * length and at most MAX_DATA data bytes. A wait request's data is one byte: the factor by which
 * the device asks to extend the read timeout. A device answer ends with the status 90 00.
 */
final class MessageBuffer {
    private static final int HEADER = 3;
    private static final int MAX_DATA = 61;
    private static final int FRAME_WAIT = 0x02;
    private static final int MORE = 0x80;

    private final ComponentType component;
    private final ByteArrayOutputStream data = new ByteArrayOutputStream();
    private int frame = -1;
    private int sendOffset;
    private byte[] payload;
    private boolean complete;

    MessageBuffer(ComponentType component) {
        this.component = component;
    }

    /**
     * The message to send.
     */
    void setPayload(FrameType type, byte[] payload) throws SdkException {
        if (payload == null) {
            throw new SdkException(component, ErrorCode.ERROR_BT_TRANSFER_DATA.code);
        }
        this.frame = type.value;
        this.payload = payload;
        this.sendOffset = 0;
    }

    /**
     * The next packet of the message to send, or null when all were taken.
     */
    byte[] nextPacket() {
        if (payload == null || (sendOffset >= payload.length && sendOffset > 0)) {
            return null;
        }
        int length = Math.min(MAX_DATA, payload.length - sendOffset);
        byte[] packet = new byte[HEADER + length];
        packet[0] = (byte) frame;
        packet[1] = (byte) (sendOffset + length < payload.length ? MORE : 0);
        packet[2] = (byte) length;
        System.arraycopy(payload, sendOffset, packet, HEADER, length);
        // an empty message is still one (empty) packet
        sendOffset += Math.max(length, 1);
        return packet;
    }

    /**
     * Adds a received packet; a malformed one is an SdkException.
     */
    void addPacket(byte[] packet) throws SdkException {
        if (packet == null || packet.length < HEADER || (packet[2] & 0xFF) != packet.length - HEADER) {
            throw new SdkException(component, ErrorCode.ERROR_BT_FRAME_INVALID.code);
        }
        frame = packet[0] & 0xFF;
        data.write(packet, HEADER, packet.length - HEADER);
        complete = (packet[1] & MORE) == 0;
    }

    boolean needsMore() {
        return !complete;
    }

    boolean isWaitRequest() {
        return frame == FRAME_WAIT;
    }

    Integer getWaitFactor() {
        byte[] bytes = data.toByteArray();
        return isWaitRequest() && bytes.length > 0 ? Integer.valueOf(bytes[0] & 0xFF) : null;
    }

    byte[] getMessage() {
        return data.toByteArray();
    }

    /**
     * A vendor request: type, request, expected answer length (two bytes) and index.
     */
    static byte[] buildRequest(VrRequestType type, VrRequest request, int length, int index) {
        return new byte[]{(byte) type.value, (byte) request.value, (byte) (length >> 8), (byte) length, (byte) index};
    }

    /**
     * Whether a received packet ends with the status 90 00.
     */
    static boolean isSuccess(byte[] packet) {
        return packet != null && packet.length >= HEADER + 2
                && (packet[packet.length - 2] & 0xFF) == 0x90 && packet[packet.length - 1] == 0;
    }
}
