package fm.icelink.webrtc;

import fm.icelink.RTPPacket;

/**
 * Base of the data-channel codecs: a message is encoded into bytes and cut into RTP packets,
 * and received packets are put back together and decoded.
 */
public abstract class DataChannelCodec extends StreamCodec {

    public abstract byte[] encode(DataChannelBuffer buffer) throws Exception;

    public abstract String decode(byte[] encodedData) throws Exception;

    /**
     * Cuts an encoded message into RTP packets (payload and marker set).
     */
    public abstract RTPPacket[] packetize(byte[] encodedData) throws Exception;

    /**
     * Takes one received packet.
     * @return The encoded message the packet completes, or null.
     */
    public abstract byte[] depacketize(RTPPacket packet) throws Exception;

    /**
     * Decodes a message; the buffer gets the source of the packet that completed it.
     */
    public DataChannelBuffer decodeInternal(byte[] encodedData, RTPPacket packet) throws Exception {
        String data = decode(encodedData);
        return (data == null) ? null : new DataChannelBuffer(data, packet.getSynchronizationSource());
    }

    public void destroyInternal() {
        destroy();
    }
}
