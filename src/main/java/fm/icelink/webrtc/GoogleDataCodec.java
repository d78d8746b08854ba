package fm.icelink.webrtc;

import fm.Encoding;
import fm.icelink.RTPPacket;

import java.io.ByteArrayOutputStream;

/**
 * The google-data encoding of RTP data channels: a text message as UTF-8, cut into packets of
 * at most 1100 bytes with the marker on the last. A sender sends the packets of a message back
 * to back, so a packet starts a message if the one before it (by sequence number) ended one;
 * the receiver joins a message's packets up to the marker. A lost packet drops the message it
 * falls in, and the next one if it was that message's last.
 */
public class GoogleDataCodec extends DataChannelCodec {

    private static final int _maxPayloadLength = 1100;

    // The sequence number after the last packet received, whether that packet ended a message,
    // and the message being joined with its source.
    private int _nextSequenceNumber = -1;
    private boolean _lastEndedMessage;
    private ByteArrayOutputStream _message;
    private long _messageSource;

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
        boolean inOrder = packet.getSequenceNumber() == _nextSequenceNumber;
        boolean starts = _nextSequenceNumber < 0 || (inOrder && _lastEndedMessage);
        boolean continues = inOrder && !_lastEndedMessage && _message != null && _messageSource == packet.getSynchronizationSource();
        _nextSequenceNumber = (packet.getSequenceNumber() + 1) % 65536;
        _lastEndedMessage = packet.getMarker();
        if (starts) {
            _message = new ByteArrayOutputStream();
            _messageSource = packet.getSynchronizationSource();
        }
        else if (!continues) {
            _message = null;
            return null;
        }
        byte[] payload = packet.getPayload();
        _message.write(payload, 0, payload.length);
        if (!packet.getMarker()) {
            return null;
        }
        byte[] message = _message.toByteArray();
        _message = null;
        return message;
    }
}
