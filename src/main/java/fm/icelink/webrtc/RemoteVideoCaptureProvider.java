/*
 * Start registers two link handlers, and each RTP packet for this stream type and index passes the
 * simulated drop and delay before entering receive, which holds the object lock for the rest of
 * the path. receive picks a decoder by payload type, unwraps RED, keeps ULPFEC packets for
 * recovery and hands media to receiveMedia. receiveMedia records the packet, asks for missing ones
 * and feeds the jitter buffer. Packets released from it reach process, which finds gaps,
 * depacketizes and decodes. The highest and last processed sequence numbers and the pending
 * key-frame flag are shared across these steps, and stop unregisters the handlers and destroys
 * every decoder.
 */
package fm.icelink.webrtc;

import fm.Holder;
import fm.LockedRandomizer;
import fm.Log;
import fm.SingleAction;
import fm.TimeoutTimer;
import fm.icelink.Link;
import fm.icelink.LinkReceiveRTCPArgs;
import fm.icelink.LinkReceiveRTPArgs;
import fm.icelink.RTCPGenericNackPacket;
import fm.icelink.RTCPPacket;
import fm.icelink.RTCPPliPacket;
import fm.icelink.RTPPacket;
import fm.icelink.Stream;
import fm.icelink.StreamType;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Receives a peer's video of a video stream and raises its frames. RTP of the stream is taken
 * out of RED, ULPFEC packets rebuild a lost packet where they can, missing packets are asked for
 * again with generic NACKs (NACK buffer) and packets are put in order and evened out in time
 * (jitter buffer) before the codec puts frames together and decodes them. A frame lost for good
 * asks the peer for a new key frame (PLI). RTCP of the stream goes to the render provider that
 * sends to the same peer. Incoming drop and delay can be simulated.
 */
class RemoteVideoCaptureProvider extends VideoCaptureProvider {

    private Link _link;
    private VideoStream _stream;
    private int _streamIndex;
    private VideoCodec[] _decoders;
    private RemoteVideoRenderProvider _renderProvider;
    private int _dropPacketProbability;
    private int _delayPacketProbability;
    private int _delayPacketMaximum;
    private boolean _disablePLI;
    private boolean _bypassDecode;
    private boolean _disableJitterBuffer;
    private boolean _disableNackBuffer;
    private boolean _delayDecodeOnPendingKeyFrame;

    /**
     * Filled once in the constructor; a later decoder with the same payload type replaces an
     * earlier one. Lookups by a packet's payload type pick the codec in receive, recover and
     * process.
     */
    private final HashMap<Integer, VideoCodec> _decodersByPayloadType = new HashMap<Integer, VideoCodec>();
    private final RemoteCaptureJitterBuffer _jitterBuffer;
    private final RemoteCaptureNackBuffer _nackBuffer;
    // Media packets received lately, by sequence number, for FEC; and FEC packets still of use.
    private final HashMap<Integer, RTPPacket> _received = new HashMap<Integer, RTPPacket>();
    /**
     * Keys of _received in insertion order, so the oldest entry can be evicted once more than 128
     * are held.
     */
    private final ArrayList<Integer> _receivedOrder = new ArrayList<Integer>();
    private final ArrayList<RTPPacket> _fecPackets = new ArrayList<RTPPacket>();
    /**
     * Highest sequence number received so far, or -1 before the first packet; each new packet is
     * compared with it to find gaps for NACKs.
     */
    private int _highestSequenceNumber = -1;
    private long _lastTimestamp = -1;
    /**
     * Sequence number of the last packet handed to process, or -1 before any; a jump of more than
     * one from it counts as a packet lost for good.
     */
    private int _lastProcessedSequenceNumber = -1;
    /**
     * Set on each lost packet and cleared by the next key frame; with
     * _delayDecodeOnPendingKeyFrame, frames in between are not decoded.
     */
    private boolean _keyFramePending;
    private long _lastPliNanos;

    private final SingleAction<LinkReceiveRTPArgs> _onLinkReceiveRTP;
    private final SingleAction<LinkReceiveRTCPArgs> _onLinkReceiveRTCP;

    public RemoteVideoCaptureProvider(Link link, Stream negotiatedStream, VideoStream stream, int streamIndex, VideoCodec[] decoders, RemoteVideoRenderProvider renderProvider, int jitterBufferLength, int jitterBufferMaxLength, int nackBufferLength) {
        _link = link;
        _stream = stream;
        _streamIndex = streamIndex;
        _decoders = decoders;
        _renderProvider = renderProvider;
        for (VideoCodec decoder : decoders) {
            _decodersByPayloadType.put(decoder.getPayloadType(), decoder);
        }
        // The jitter buffer takes the first decoder's clock rate, or 90000 when no decoders were
        // given.
        _jitterBuffer = new RemoteCaptureJitterBuffer("video", (decoders.length > 0) ? decoders[0].getClockRate() : 90000, jitterBufferLength, jitterBufferMaxLength);
        // The NACK buffer length is never below 1, even when nackBufferLength is zero or negative.
        _nackBuffer = new RemoteCaptureNackBuffer("video", Math.max(nackBufferLength, 1));
        _nackBuffer.setRetransmissionTimeout(jitterBufferLength);

        final RemoteVideoCaptureProvider provider = this;
        // The handlers are kept in fields so that start and stop remove the same instances from
        // the link.
        _onLinkReceiveRTP = new SingleAction<LinkReceiveRTPArgs>() {
            public void invoke(LinkReceiveRTPArgs e) {
                provider.onLinkReceiveRTP(e);
            }
        };
        _onLinkReceiveRTCP = new SingleAction<LinkReceiveRTCPArgs>() {
            public void invoke(LinkReceiveRTCPArgs e) {
                provider.onLinkReceiveRTCP(e);
            }
        };
    }

    public Link getLink() {
        return _link;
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

    public void setDisablePLI(boolean value) {
        _disablePLI = value;
    }

    public void setBypassDecode(boolean value) {
        _bypassDecode = value;
    }

    public void setDisableJitterBuffer(boolean value) {
        _disableJitterBuffer = value;
    }

    public void setDisableNackBuffer(boolean value) {
        _disableNackBuffer = value;
    }

    public void setDelayDecodeOnPendingKeyFrame(boolean value) {
        _delayDecodeOnPendingKeyFrame = value;
    }

    @Override
    public boolean start() {
        // Removing before adding keeps a second start from registering each handler twice.
        _link.removeOnReceiveRTP(_onLinkReceiveRTP);
        _link.removeOnReceiveRTCP(_onLinkReceiveRTCP);
        _link.addOnReceiveRTP(_onLinkReceiveRTP);
        _link.addOnReceiveRTCP(_onLinkReceiveRTCP);
        return true;
    }

    @Override
    public void stop() {
        _link.removeOnReceiveRTP(_onLinkReceiveRTP);
        _link.removeOnReceiveRTCP(_onLinkReceiveRTCP);
        for (VideoCodec decoder : _decoders) {
            decoder.destroy();
        }
    }

    private void onLinkReceiveRTCP(LinkReceiveRTCPArgs e) {
        // RTCP matched by stream type and index is passed on without being read here; without a
        // render provider it is ignored.
        if (e.getStream().getType() == StreamType.Video && e.getStreamIndex() == _streamIndex && _renderProvider != null) {
            _renderProvider.processRTCP(e.getPackets());
        }
    }

    private void onLinkReceiveRTP(LinkReceiveRTPArgs e) {
        if (e.getStream().getType() != StreamType.Video || e.getStreamIndex() != _streamIndex) {
            return;
        }
        final RTPPacket packet = e.getPacket();
        // The probability is compared with a draw from next(100), so it acts as a percentage; a
        // dropped packet never reaches any buffer and so takes the NACK and FEC path like a
        // network loss.
        if (_dropPacketProbability > 0 && LockedRandomizer.next(100) < _dropPacketProbability) {
            return;
        }
        // A delayed packet reaches receive later from a timer, with a wait drawn from
        // next(_delayPacketMaximum + 1), so it can arrive after later packets and exercise the
        // jitter and NACK buffers.
        if (_delayPacketProbability > 0 && LockedRandomizer.next(100) < _delayPacketProbability) {
            final RemoteVideoCaptureProvider provider = this;
            new TimeoutTimer(new SingleAction<Object>() {
                public void invoke(Object state) {
                    provider.receive(packet);
                }
            }, null).start(LockedRandomizer.next(_delayPacketMaximum + 1));
            return;
        }
        receive(packet);
    }

    /**
     * Synchronized because packets come both from the link's handler and from delay timers; the
     * buffers and tracking fields below are touched only on this path.
     */
    private synchronized void receive(RTPPacket packet) {
        try {
            // A packet whose payload type has no decoder leaves codec null and is dropped without
            // error.
            VideoCodec codec = _decodersByPayloadType.get((int)packet.getPayloadType());
            if (codec instanceof RedCodec) {
                // A malformed RED payload gives null and the packet is dropped; otherwise the
                // inner payload type picks the codec again.
                packet = ((RedCodec)codec).decapsulate(packet);
                codec = (packet == null) ? null : _decodersByPayloadType.get((int)packet.getPayloadType());
            }
            if (codec instanceof UlpFecCodec) {
                _fecPackets.add(packet);
                // Only the 16 newest FEC packets are kept; older ones are dropped unused.
                if (_fecPackets.size() > 16) {
                    _fecPackets.remove(0);
                }
                // Recovery runs after every FEC or media packet, since either can complete a set
                // that rebuilds a lost packet.
                recover();
            }
            else if (codec != null) {
                receiveMedia(packet, codec);
                recover();
            }
        }
        catch (Exception ex) {
            Log.error("Could not capture remote video packet.", ex);
        }
    }

    /**
     * Rebuilds what the FEC packets can; a rebuilt packet is taken like a received one.
     */
    private void recover() throws Exception {
        for (int i = 0; i < _fecPackets.size(); i++) {
            RTPPacket fecPacket = _fecPackets.get(i);
            // A non-null result is a rebuilt media packet built from this FEC packet and the
            // packets in _received.
            RTPPacket recovered = ((UlpFecCodec)_decodersByPayloadType.get((int)fecPacket.getPayloadType())).recover(fecPacket, _received);
            if (recovered != null) {
                _fecPackets.remove(i);
                VideoCodec codec = _decodersByPayloadType.get((int)recovered.getPayloadType());
                // A rebuilt packet of RED, ULPFEC or an unknown payload type is not taken, but its
                // FEC packet is still removed.
                if (codec != null && !(codec instanceof RedCodec) && !(codec instanceof UlpFecCodec)) {
                    receiveMedia(recovered, codec);
                }
                // A rebuild changes _received and _fecPackets, so the scan restarts from the first
                // FEC packet (i becomes 0 after the increment) until a full pass rebuilds nothing.
                i = -1;
            }
        }
    }

    private void receiveMedia(RTPPacket packet, VideoCodec codec) throws Exception {
        int sequenceNumber = packet.getSequenceNumber();
        // A duplicate, such as a retransmission of a packet already received or rebuilt, is
        // ignored.
        if (_received.containsKey(sequenceNumber)) {
            return;
        }
        _received.put(sequenceNumber, packet);
        _receivedOrder.add(sequenceNumber);
        // At most 128 media packets are held for FEC; the oldest is removed first.
        if (_receivedOrder.size() > 128) {
            _received.remove(_receivedOrder.remove(0));
        }

        if (!_disableNackBuffer) {
            _nackBuffer.write(packet);
            // Example: with highest 100 and this packet 103 the delta is 3, so 101 and 102 are
            // missing and the NACK buffer is read from 101 with the last processed timestamp; a
            // delta of 1 or less sends nothing. The start wraps, so after 65535 it is 0.
            int gap = (_highestSequenceNumber < 0) ? 0 : RTPPacket.getSequenceNumberDelta(sequenceNumber, _highestSequenceNumber);
            if (gap > 1) {
                Holder<RTCPGenericNackPacket> nack = new Holder<RTCPGenericNackPacket>(null);
                _nackBuffer.read((_highestSequenceNumber + 1) % 65536, _lastTimestamp, nack);
                if (nack.getValue() != null) {
                    nack.getValue().setMediaSourceSynchronizationSource(packet.getSynchronizationSource());
                    _link.sendRTCP(_stream, nack.getValue());
                }
            }
        }
        // Updated after the NACK check, which needs the old value; an older packet, with a delta
        // of zero or less, leaves it unchanged.
        if (_highestSequenceNumber < 0 || RTPPacket.getSequenceNumberDelta(sequenceNumber, _highestSequenceNumber) > 0) {
            _highestSequenceNumber = sequenceNumber;
        }

        // Without the jitter buffer, packets are processed in arrival order, so any reordering
        // shows as a gap in process and asks for a key frame.
        if (_disableJitterBuffer) {
            process(packet);
        }
        else if (_jitterBuffer.push(packet)) {
            for (RTPPacket released : _jitterBuffer.pull()) {
                process(released);
            }
        }
    }

    private void process(RTPPacket packet) throws Exception {
        VideoCodec codec = _decodersByPayloadType.get((int)packet.getPayloadType());
        if (_lastProcessedSequenceNumber >= 0 && RTPPacket.getSequenceNumberDelta(packet.getSequenceNumber(), _lastProcessedSequenceNumber) > 1) {
            // Example: last processed 200 and this packet 202 give a delta of 2, so 201 counts as
            // lost before 202 is decoded.
            pictureLost(packet);
        }
        _lastProcessedSequenceNumber = packet.getSequenceNumber();
        // The timestamp is kept for the NACK buffer reads in receiveMedia.
        _lastTimestamp = packet.getTimestamp();
        byte[] encodedFrame = codec.depacketize(packet);
        // A null result means no encoded frame is ready from this packet, and nothing more is
        // done.
        if (encodedFrame == null) {
            return;
        }
        if (codec.isKeyFrame(encodedFrame)) {
            _keyFramePending = false;
        }
        else if (_keyFramePending && _delayDecodeOnPendingKeyFrame) {
            return;
        }
        // With bypassDecode the encoded bytes are raised as the frame without decoding.
        VideoBuffer frame = _bypassDecode ? new VideoBuffer(encodedFrame) : codec.decode(encodedFrame);
        if (frame != null) {
            raiseFrame(frame);
        }
    }

    /**
     * A packet is lost for good: asks for a key frame, at most every half second.
     */
    private void pictureLost(RTPPacket packet) throws Exception {
        _keyFramePending = true;
        long now = System.nanoTime();
        // At most one PLI per 500000000 ns (half a second), however many losses occur, while
        // _keyFramePending is set on every one; disabling PLI only stops the sending.
        if (!_disablePLI && now - _lastPliNanos > 500000000L) {
            _lastPliNanos = now;
            RTCPPliPacket pli = new RTCPPliPacket();
            pli.setMediaSourceSynchronizationSource(packet.getSynchronizationSource());
            _link.sendRTCP(_stream, new RTCPPacket[] { pli });
        }
    }
}
