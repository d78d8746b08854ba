package fm.icelink.webrtc;

import fm.icelink.RTCPPacket;

/**
 * Base of the data-channel and video codecs: what the registration that created a codec set,
 * and the negotiated payload type.
 */
public abstract class StreamCodec {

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

    /**
     * Takes RTCP (feedback) received for the stream.
     */
    public void processRTCP(RTCPPacket[] packets) {
    }

    public void destroy() {
    }
}
