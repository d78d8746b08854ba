package fm.icelink.webrtc;

import fm.LockedRandomizer;
import fm.icelink.Conference;
import fm.icelink.Link;
import fm.icelink.RTCPPacket;
import fm.icelink.RTPPacket;
import fm.icelink.StreamFormat;

/**
 * Sends the data-channel messages of a data-channel stream to one peer: once initialized, each
 * channel of the stream sends through it; a message is encoded and packetized by the
 * negotiated codec and sent as RTP with the channel's source.
 */
class RemoteDataChannelRenderProvider {

    private Conference _conference;
    private Link _link;
    private DataChannelStream _stream;
    private StreamFormat _format;
    private DataChannelRegistration _registration;
    private DataChannelCodec _encoder;
    private final long _startNanos = System.nanoTime();
    private final long _timestampOffset = LockedRandomizer.next(Integer.MAX_VALUE);
    // One sequence space for all the stream's channels, so the packets of a message are numbered
    // back to back.
    private int _sequenceNumber = LockedRandomizer.next(65536);

    public RemoteDataChannelRenderProvider(Conference conference, Link link, DataChannelStream stream, StreamFormat format, DataChannelRegistration registration) {
        _conference = conference;
        _link = link;
        _stream = stream;
        _format = format;
        _registration = registration;
    }

    public Link getLink() {
        return _link;
    }

    /**
     * Makes the encoder and lets the stream's channels send through this provider.
     */
    public void initializeInternal(DataChannelRenderInitializeArgs renderArgs) throws Exception {
        _encoder = _registration.createCodec(CodecUsage.Encoder, _conference, _link, _link.getPeerId(), _link.getPeerState());
        _encoder.setPayloadType(_format.getPayloadType());
        for (DataChannelInfo channelInfo : _stream.getChannelInfos()) {
            channelInfo.addRenderProvider(this);
        }
    }

    /**
     * Hands RTCP received for the stream to the encoder.
     */
    public void enqueueRtcpPackets(RTCPPacket[] packets) {
        DataChannelCodec encoder = _encoder;
        if (encoder != null) {
            encoder.processRTCP(packets);
        }
    }

    /**
     * Sends a message.
     * @return Whether every packet of it was sent.
     */
    public synchronized boolean render(DataChannelBuffer buffer) throws Exception {
        if (_encoder == null) {
            return false;
        }
        long timestamp = (_timestampOffset + (System.nanoTime() - _startNanos) * _encoder.getClockRate() / 1000000000L) & 0xFFFFFFFFL;
        boolean sent = true;
        for (RTPPacket packet : _encoder.packetize(_encoder.encode(buffer))) {
            packet.setSynchronizationSource(buffer.getSynchronizationSource());
            packet.setTimestamp(timestamp);
            packet.setSequenceNumber(_sequenceNumber);
            _sequenceNumber = (_sequenceNumber + 1) % 65536;
            if (_link.sendRTP(_stream, _format, packet) < 0) {
                sent = false;
            }
        }
        return sent;
    }
}
