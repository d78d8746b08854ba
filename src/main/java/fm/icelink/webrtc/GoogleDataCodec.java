package fm.icelink.webrtc;

import fm.Encoding;
import fm.icelink.RTPPacket;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

/**
 * The google-data encoding of RTP data channels: a text message as UTF-8, cut into packets of
 * at most 1100 bytes with the marker on the last. The receiver joins consecutive packets of one
 * source up to the marker; a gap in the sequence numbers drops the message it falls in.
 */
public class GoogleDataCodec extends DataChannelCodec {

    private static final int _maxPayloadLength = 1100;

    // Per source: the sequence number expected next and the bytes gathered so far.
    private final HashMap<Long, Integer> _nextSequenceNumbers = new HashMap<Long, Integer>();
    private final HashMap<Long, ByteArrayOutputStream> _messages = new HashMap<Long, ByteArrayOutputStream>();

    @Override
    public byte[] encode(DataChannelBuffer buffer) {
        return Encoding.getUTF8().getBytes(buffer.getData());
    }

    @Override
    public String decode(byte[] encodedData) {
        return Encoding.getUTF8().getString(encodedData);
    }

    @Override
    public RTPPacket[] packetize(byte[] encodedData) {
        int count = Math.max(1, (encodedData.length + _maxPayloadLength - 1) / _maxPayloadLength);
        RTPPacket[] packets = new RTPPacket[count];
        for (int i = 0; i < count; i++) {
            int offset = i * _maxPayloadLength;
            byte[] payload = new byte[Math.min(_maxPayloadLength, encodedData.length - offset)];
            System.arraycopy(encodedData, offset, payload, 0, payload.length);
            packets[i] = new RTPPacket(payload);
            packets[i].setMarker(i == count - 1);
        }
        return packets;
    }

    @Override
    public synchronized byte[] depacketize(RTPPacket packet) {
        Long source = packet.getSynchronizationSource();
        Integer expected = _nextSequenceNumbers.get(source);
        _nextSequenceNumbers.put(source, (packet.getSequenceNumber() + 1) % 65536);
        // No entry: the source's first packet, which starts a message. A null entry: a packet was
        // lost, and packets are dropped up to the end of that message.
        ByteArrayOutputStream message = _messages.get(source);
        if (expected == null) {
            message = new ByteArrayOutputStream();
        }
        else if (expected != packet.getSequenceNumber()) {
            message = null;
        }
        if (message == null) {
            _messages.put(source, packet.getMarker() ? new ByteArrayOutputStream() : null);
            return null;
        }
        byte[] payload = packet.getPayload();
        message.write(payload, 0, payload.length);
        if (!packet.getMarker()) {
            _messages.put(source, message);
            return null;
        }
        _messages.put(source, new ByteArrayOutputStream());
        return message.toByteArray();
    }
}
