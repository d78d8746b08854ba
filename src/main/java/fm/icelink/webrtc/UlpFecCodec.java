package fm.icelink.webrtc;

import fm.icelink.RTPPacket;

import java.util.HashMap;

/**
 * Forward error correction (ULPFEC, RFC 5109) with one protection level: an FEC packet holds
 * the XOR of up to 16 media packets (the first header bytes, timestamps, lengths and what
 * follows the fixed header), with the sequence number base and a 16-bit mask naming them. Any
 * one of them that is lost can be rebuilt from the others and the FEC packet.
 */
public class UlpFecCodec extends VideoCodec {

    /**
     * Builds the FEC packet (this codec's payload type) for media packets whose sequence numbers
     * lie within 16 of the lowest. Its timestamp is the last packet's; the sender numbers it.
     */
    public RTPPacket protect(RTPPacket[] packets) throws Exception {
        int base = packets[0].getSequenceNumber();
        for (RTPPacket packet : packets) {
            if (RTPPacket.getSequenceNumberDelta(packet.getSequenceNumber(), base) < 0) {
                base = packet.getSequenceNumber();
            }
        }
        int protectionLength = 0;
        byte[][] bytes = new byte[packets.length][];
        for (int i = 0; i < packets.length; i++) {
            bytes[i] = RTPPacket.getBytes(packets[i]);
            protectionLength = Math.max(protectionLength, bytes[i].length - 12);
        }
        byte[] payload = new byte[14 + protectionLength];
        int mask = 0;
        for (int i = 0; i < packets.length; i++) {
            int bit = RTPPacket.getSequenceNumberDelta(packets[i].getSequenceNumber(), base);
            if (bit > 15) {
                throw new Exception("ULPFEC protects packets within 16 sequence numbers.");
            }
            mask |= 0x8000 >> bit;
            xorFields(payload, bytes[i]);
        }
        payload[0] &= 0x3F;
        payload[2] = (byte)(base >> 8);
        payload[3] = (byte)base;
        payload[10] = (byte)(protectionLength >> 8);
        payload[11] = (byte)protectionLength;
        payload[12] = (byte)(mask >> 8);
        payload[13] = (byte)mask;
        RTPPacket fecPacket = new RTPPacket(payload);
        fecPacket.setPayloadType((byte)getPayloadType());
        fecPacket.setTimestamp(packets[packets.length - 1].getTimestamp());
        fecPacket.setSynchronizationSource(packets[packets.length - 1].getSynchronizationSource());
        return fecPacket;
    }

    /**
     * Rebuilds the one packet an FEC packet protects that is missing from the received ones
     * (keyed by sequence number).
     * @return The rebuilt packet, or null if none or more than one is missing.
     */
    public RTPPacket recover(RTPPacket fecPacket, HashMap<Integer, RTPPacket> received) {
        byte[] fec = fecPacket.getPayload();
        if (fec.length < 14 || (fec[0] & 0xC0) != 0) {
            return null;
        }
        int base = ((fec[2] & 0xFF) << 8) | (fec[3] & 0xFF);
        int protectionLength = ((fec[10] & 0xFF) << 8) | (fec[11] & 0xFF);
        int mask = ((fec[12] & 0xFF) << 8) | (fec[13] & 0xFF);
        if (fec.length < 14 + protectionLength) {
            return null;
        }
        byte[] fields = new byte[14 + protectionLength];
        System.arraycopy(fec, 0, fields, 0, fields.length);
        int missing = -1;
        for (int bit = 0; bit < 16; bit++) {
            if ((mask & (0x8000 >> bit)) != 0) {
                int sequenceNumber = (base + bit) % 65536;
                RTPPacket packet = received.get(sequenceNumber);
                if (packet == null) {
                    if (missing >= 0) {
                        return null;
                    }
                    missing = sequenceNumber;
                }
                else {
                    byte[] bytes = RTPPacket.getBytes(packet);
                    if (bytes.length - 12 > protectionLength) {
                        return null;
                    }
                    xorFields(fields, bytes);
                }
            }
        }
        int length = ((fields[8] & 0xFF) << 8) | (fields[9] & 0xFF);
        if (missing < 0 || length > protectionLength) {
            return null;
        }
        byte[] bytes = new byte[12 + length];
        bytes[0] = (byte)(0x80 | (fields[0] & 0x3F));
        bytes[1] = fields[1];
        bytes[2] = (byte)(missing >> 8);
        bytes[3] = (byte)missing;
        System.arraycopy(fields, 4, bytes, 4, 4);
        long ssrc = fecPacket.getSynchronizationSource();
        for (int i = 0; i < 4; i++) {
            bytes[8 + i] = (byte)(ssrc >> (24 - 8 * i));
        }
        System.arraycopy(fields, 14, bytes, 12, length);
        return RTPPacket.parseBytes(bytes);
    }

    /**
     * XORs a media packet into FEC fields: the first two header bytes, the timestamp, the length
     * after the fixed header, and those bytes themselves.
     */
    private static void xorFields(byte[] fields, byte[] packet) {
        int length = packet.length - 12;
        fields[0] ^= packet[0];
        fields[1] ^= packet[1];
        for (int i = 4; i < 8; i++) {
            fields[i] ^= packet[i];
        }
        fields[8] ^= (byte)(length >> 8);
        fields[9] ^= (byte)length;
        for (int i = 0; i < length; i++) {
            fields[14 + i] ^= packet[12 + i];
        }
    }
}
