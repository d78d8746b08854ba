package fm.icelink.webrtc;

import fm.icelink.RTPPacket;

/**
 * Base of the video codecs. A codec that codes frames encodes a frame into bytes and cuts them
 * into RTP packets, and puts packets back together into encoded frames and decodes them. The
 * packet-level formats (RED, ULPFEC) code no frames and return null from those methods.
 */
public abstract class VideoCodec extends StreamCodec {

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
}
