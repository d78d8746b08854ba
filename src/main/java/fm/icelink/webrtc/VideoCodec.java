package fm.icelink.webrtc;

import fm.icelink.RTCPPacket;
import fm.icelink.RTPPacket;

/**
 * Base of the video codecs. A codec that codes frames encodes a frame into bytes and cuts them
 * into RTP packets, and puts packets back together into encoded frames and decodes them. The
 * packet-level formats (RED, ULPFEC) code no frames and return null from those methods.
 */
public abstract class VideoCodec {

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

    public byte[] encode(VideoBuffer frame) throws Exception {
        return null;
    }

    public VideoBuffer decode(byte[] encodedFrame) throws Exception {
        return null;
    }

    /**
     * Cuts an encoded frame into RTP packets (payload and marker set; the caller sets the
     * timestamp).
     */
    public RTPPacket[] packetize(byte[] encodedFrame) throws Exception {
        return null;
    }

    /**
     * Takes one received packet.
     * @return The encoded frame the packet completes, or null.
     */
    public byte[] depacketize(RTPPacket packet) throws Exception {
        return null;
    }

    /**
     * Whether an encoded frame decodes without earlier frames.
     */
    public boolean isKeyFrame(byte[] encodedFrame) {
        return true;
    }

    /**
     * Takes RTCP feedback received for the stream.
     */
    public void processRTCP(RTCPPacket[] packets) {
    }

    public void destroy() {
    }
}
