package fm.icelink.webrtc;

import fm.icelink.RTCPPacket;
import fm.icelink.RTPPacket;

/**
 * Base of the data-channel codecs: a message is encoded into bytes and cut into RTP packets,
 * and received packets are put back together and decoded.
 */
public abstract class DataChannelCodec {

    private CodecUsage _usage;
    private String _encodingName;
    private int _clockRate;
    private String _key;
    private int _payloadType = -1;

    /**
     * Called by the registration that creates the codec.
     */
    void initialize(CodecUsage usage, String encodingName, int clockRate, String key) {
        _usage = usage;
        _encodingName = encodingName;
        _clockRate = clockRate;
        _key = key;
    }

    public CodecUsage getUsage() {
        return _usage;
    }

    public String getEncodingName() {
        return _encodingName;
    }

    public int getClockRate() {
        return _clockRate;
    }

    /**
     * Gets the key of the registration the codec was created from.
     */
    public String getKey() {
        return _key;
    }

    /**
     * Gets the negotiated payload type.
     */
    public int getPayloadType() {
        return _payloadType;
    }

    public void setPayloadType(int value) {
        _payloadType = value;
    }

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

    /**
     * Takes RTCP received for the stream.
     */
    public void processRTCP(RTCPPacket[] packets) {
    }

    public void destroy() {
    }

    public void destroyInternal() {
        destroy();
    }
}
