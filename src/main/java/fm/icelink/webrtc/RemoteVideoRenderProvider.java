/*
 * render runs for each local frame: it encodes, packetizes, stamps the payload type, one timestamp
 * and consecutive sequence numbers, then either sends the packets as they are or wraps them and
 * their FEC packets in RED. initialize must run first, since render returns at once until it has
 * set the encoder. processRTCP, fed with RTCP received from the peer, keeps the latest loss
 * percentage that render compares with the trigger. destroy releases the encoder, RED and ULPFEC
 * codecs that were made.
 */
package fm.icelink.webrtc;

import fm.LockedRandomizer;
import fm.Log;
import fm.SingleAction;
import fm.TimeoutTimer;
import fm.icelink.Conference;
import fm.icelink.Link;
import fm.icelink.RTCPPacket;
import fm.icelink.RTCPReportBlock;
import fm.icelink.RTCPReportPacket;
import fm.icelink.RTPPacket;
import fm.icelink.StreamFormat;

import java.util.ArrayList;

/**
 * Sends the local video of a video stream to one peer: each frame of the local track is encoded
 * with the negotiated codec and sent as RTP. When the peer's reports show at least the set loss,
 * packets go inside RED with ULPFEC packets after each frame's (one per 16 packets, or two
 * interleaved ones when FEC is bursty), unless FEC is disabled or not negotiated. Outgoing drop
 * and delay can be simulated.
 */
class RemoteVideoRenderProvider extends VideoRenderProvider {

    private Conference _conference;
    private Link _link;
    private VideoStream _stream;
    private StreamFormat _format;
    /**
     * All negotiated formats; initialize scans them for the coding format, RED and ULPFEC.
     */
    private StreamFormat[] _formats;
    private VideoRegistration _registration;
    private boolean _disableFEC;
    private boolean _burstyFEC;
    private boolean _bypassEncode;
    private int _dropPacketProbability;
    private int _delayPacketProbability;
    private int _delayPacketMaximum;
    private int _percentLossToTriggerFEC;

    private VideoCodec _encoder;
    private RedCodec _red;
    private UlpFecCodec _fec;
    /**
     * Set whenever RED is negotiated, but RED packets are only sent when _red is set too.
     */
    private StreamFormat _redFormat;
    /**
     * Written by processRTCP, which does not take the object lock, and read by render under it;
     * volatile so render sees the latest value.
     */
    private volatile int _percentLoss;
    /**
     * One sequence space for media and FEC packets, starting at a random value and wrapping from
     * 65535 to 0.
     */
    private int _sequenceNumber = LockedRandomizer.next(65536);
    private final long _startNanos = System.nanoTime();
    private final long _timestampOffset = LockedRandomizer.next(Integer.MAX_VALUE);

    public RemoteVideoRenderProvider(Conference conference, Link link, VideoStream stream, StreamFormat format, StreamFormat[] formats, VideoRegistration registration, boolean disableFEC, boolean burstyFEC) {
        _conference = conference;
        _link = link;
        _stream = stream;
        _format = format;
        _formats = formats;
        _registration = registration;
        _disableFEC = disableFEC;
        _burstyFEC = burstyFEC;
    }

    public void setBypassEncode(boolean value) {
        _bypassEncode = value;
    }

    public void setDropPacketProbability(int value) {
        _dropPacketProbability = value;
    }

    public void setDelayPacketProbability(int value) {
        _delayPacketProbability = value;
    }

    public void setDelayPacketMaximum(int value) {
        _delayPacketMaximum = value;
    }

    public void setPercentLossToTriggerFEC(int value) {
        _percentLossToTriggerFEC = value;
    }

    /**
     * Makes the encoder: the codec of the first negotiated format that codes frames (RED and
     * ULPFEC, which may come first, only carry packets), and RED and ULPFEC if both were
     * negotiated.
     */
    @Override
    public void initialize(VideoRenderInitializeArgs renderArgs) throws Exception {
        StreamFormat fecFormat = null;
        for (StreamFormat format : _formats) {
            if (format.getEncodingName().equalsIgnoreCase(VideoStream.getRedEncodingName())) {
                _redFormat = format;
            }
            else if (format.getEncodingName().equalsIgnoreCase(VideoStream.getUlpFecEncodingName())) {
                fecFormat = format;
            }
            else if (_encoder == null) {
                // The first coding format replaces the format given to the constructor, and plain
                // packets are sent with it.
                _format = format;
                _encoder = createCodec(format);
            }
        }
        if (_encoder == null) {
            throw new Exception("No negotiated video format codes frames.");
        }
        if (_redFormat != null && fecFormat != null) {
            VideoCodec red = createCodec(_redFormat);
            VideoCodec fec = createCodec(fecFormat);
            // Both are kept only when the registrations produced the expected types; otherwise FEC
            // is never sent.
            if (red instanceof RedCodec && fec instanceof UlpFecCodec) {
                _red = (RedCodec)red;
                _fec = (UlpFecCodec)fec;
            }
        }
    }

    /**
     * Makes a codec for a negotiated format: from the registration given for the link if it is
     * the format's, else from the format's first registration with its clock rate.
     */
    private VideoCodec createCodec(StreamFormat format) throws Exception {
        VideoRegistration registration = _registration;
        // If the given registration's encoding differs from the format's, as for RED and ULPFEC,
        // the first registration of the format's encoding with the same clock rate is used; if
        // none matches, the given one is kept.
        if (!registration.getEncodingName().equalsIgnoreCase(format.getEncodingName())) {
            for (VideoRegistration candidate : VideoStream.getRegistrations(format.getEncodingName())) {
                if (candidate.getClockRate() == format.getClockRate()) {
                    registration = candidate;
                    break;
                }
            }
        }
        VideoCodec codec = registration.createCodec(CodecUsage.Encoder, _conference, _link, _link.getPeerId(), _link.getPeerState());
        // The codec carries the negotiated payload type, which render writes into each media
        // packet.
        codec.setPayloadType(format.getPayloadType());
        return codec;
    }

    /**
     * Takes RTCP received for the stream: report blocks give the loss, and the encoder gets all.
     */
    public void processRTCP(RTCPPacket[] packets) {
        for (RTCPPacket packet : packets) {
            if (packet instanceof RTCPReportPacket) {
                RTCPReportBlock block = ((RTCPReportPacket)packet).getReportBlock();
                if (block != null) {
                    // Fraction lost is out of 256: a value of 64 gives 64 * 100 / 256 = 25
                    // percent. A later block in the same call overwrites an earlier one.
                    _percentLoss = block.getFractionLost() * 100 / 256;
                }
            }
        }
        // Read once into a local; RTCP reaches the encoder only after initialize has set it.
        VideoCodec encoder = _encoder;
        if (encoder != null) {
            encoder.processRTCP(packets);
        }
    }

    @Override
    public synchronized void render(VideoBuffer frame) throws Exception {
        if (_encoder == null) {
            return;
        }
        // With bypassEncode the frame's own encoded bytes are sent; a null result ends the call
        // with nothing sent.
        byte[] encodedFrame = _bypassEncode ? frame.getEncodedData() : _encoder.encode(frame);
        if (encodedFrame == null) {
            return;
        }
        RTPPacket[] packets = _encoder.packetize(encodedFrame);
        // All packets of a frame share one timestamp, the time since construction scaled to the
        // clock rate. Example: at 90000 Hz, 2 s after construction it is the offset plus 180000,
        // masked to 32 bits.
        long timestamp = (_timestampOffset + (System.nanoTime() - _startNanos) * _encoder.getClockRate() / 1000000000L) & 0xFFFFFFFFL;
        for (RTPPacket packet : packets) {
            packet.setPayloadType((byte)_encoder.getPayloadType());
            packet.setTimestamp(timestamp);
            // Media packets take their numbers before any FEC packet, so a frame's FEC packets
            // follow its media packets in sequence.
            packet.setSequenceNumber(nextSequenceNumber());
        }
        // FEC is used only when enabled, negotiated and the last reported loss reaches the
        // trigger; with a trigger of 0 it is used from the first frame.
        if (_disableFEC || _red == null || _percentLoss < _percentLossToTriggerFEC) {
            for (RTPPacket packet : packets) {
                send(packet, _format);
            }
            return;
        }
        ArrayList<RTPPacket> fecPackets = new ArrayList<RTPPacket>();
        for (int start = 0; start < packets.length; start += 16) {
            int end = Math.min(start + 16, packets.length);
            // Example with 20 packets: without bursty FEC the groups are 0-15 and 16-19, giving
            // two FEC packets; with bursty FEC each block splits into even and odd positions
            // (0,2..14 / 1,3..15 / 16,18 / 17,19), giving four, so two lost neighbours fall into
            // different groups.
            int step = _burstyFEC ? 2 : 1;
            for (int first = start; first < start + step && first < end; first++) {
                ArrayList<RTPPacket> group = new ArrayList<RTPPacket>();
                for (int i = first; i < end; i += step) {
                    group.add(packets[i]);
                }
                RTPPacket fecPacket = _fec.protect(group.toArray(new RTPPacket[0]));
                fecPacket.setSequenceNumber(nextSequenceNumber());
                fecPackets.add(fecPacket);
            }
        }
        for (RTPPacket packet : packets) {
            // Media and FEC packets both go inside RED and are sent with the RED format.
            send(_red.encapsulate(packet), _redFormat);
        }
        for (RTPPacket fecPacket : fecPackets) {
            send(_red.encapsulate(fecPacket), _redFormat);
        }
    }

    private int nextSequenceNumber() {
        int sequenceNumber = _sequenceNumber;
        _sequenceNumber = (_sequenceNumber + 1) % 65536;
        return sequenceNumber;
    }

    private void send(final RTPPacket packet, final StreamFormat format) throws Exception {
        // Drop and delay act on each packet after RED wrapping, so FEC packets can be dropped or
        // delayed too.
        if (_dropPacketProbability > 0 && LockedRandomizer.next(100) < _dropPacketProbability) {
            return;
        }
        if (_delayPacketProbability > 0 && LockedRandomizer.next(100) < _delayPacketProbability) {
            final RemoteVideoRenderProvider provider = this;
            new TimeoutTimer(new SingleAction<Object>() {
                public void invoke(Object state) {
                    try {
                        // The delayed send runs on the timer outside the object lock, and a
                        // failure there is only logged.
                        provider._link.sendRTP(provider._stream, format, packet);
                    }
                    catch (Exception ex) {
                        Log.error("Could not send delayed video packet.", ex);
                    }
                }
            }, null).start(LockedRandomizer.next(_delayPacketMaximum + 1));
            return;
        }
        _link.sendRTP(_stream, format, packet);
    }

    @Override
    public void destroy() {
        // Each codec is destroyed only if initialize made it.
        if (_encoder != null) {
            _encoder.destroy();
        }
        if (_red != null) {
            _red.destroy();
        }
        if (_fec != null) {
            _fec.destroy();
        }
    }
}
