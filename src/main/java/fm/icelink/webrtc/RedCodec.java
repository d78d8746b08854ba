package fm.icelink.webrtc;

import fm.icelink.RTPPacket;

/**
 * Redundant coding (RED, RFC 2198): a RED payload holds block headers and then the blocks, the
 * primary block last. Sent packets carry only the primary block (a one-byte header with its
 * payload type); received ones may also carry redundant blocks, which are passed over.
 */
public class RedCodec extends VideoCodec {

    /**
     * Wraps a packet in a RED packet of this codec's payload type, with the same sequence
     * number, timestamp, marker and source.
     */
    public RTPPacket encapsulate(RTPPacket packet) {
        byte[] payload = packet.getPayload();
        byte[] redPayload = new byte[payload.length + 1];
        redPayload[0] = (byte)(packet.getPayloadType() & 0x7F);
        System.arraycopy(payload, 0, redPayload, 1, payload.length);
        RTPPacket redPacket = new RTPPacket(redPayload);
        copyHeader(packet, redPacket);
        redPacket.setPayloadType((byte)getPayloadType());
        return redPacket;
    }

    /**
     * Gets the primary block of a RED packet as a packet of its own payload type.
     * @return The packet, or null if the RED payload is malformed.
     */
    public RTPPacket decapsulate(RTPPacket redPacket) {
        byte[] payload = redPacket.getPayload();
        int offset = 0;
        int redundantLength = 0;
        while (offset < payload.length && (payload[offset] & 0x80) != 0) {
            if (offset + 4 > payload.length) {
                return null;
            }
            redundantLength += ((payload[offset + 2] & 0x03) << 8) | (payload[offset + 3] & 0xFF);
            offset += 4;
        }
        if (offset >= payload.length) {
            return null;
        }
        int payloadType = payload[offset] & 0x7F;
        int start = offset + 1 + redundantLength;
        if (start > payload.length) {
            return null;
        }
        byte[] primary = new byte[payload.length - start];
        System.arraycopy(payload, start, primary, 0, primary.length);
        RTPPacket packet = new RTPPacket(primary);
        copyHeader(redPacket, packet);
        packet.setPayloadType((byte)payloadType);
        return packet;
    }

    private static void copyHeader(RTPPacket source, RTPPacket target) {
        target.setSequenceNumber(source.getSequenceNumber());
        target.setTimestamp(source.getTimestamp());
        target.setMarker(source.getMarker());
        target.setSynchronizationSource(source.getSynchronizationSource());
    }
}
