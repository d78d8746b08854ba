package fm.icelink;

import fm.ArrayExtensions;
import fm.Global;
import fm.IntegerHolder;
import fm.StringExtensions;

import java.util.ArrayList;

/**
 * A stream a conference shares with each peer: its type (which gives the SDP media type), its
 * protocol (RTP, or SCTP inside DTLS), the payload formats it offers and how it is secured. A
 * link turns each stream into an ICE media stream and, once the peers have agreed, reports the
 * negotiated stream built back from it.
 */
public class Stream
{
    private StreamType _type;
    private StreamProtocol _protocol = StreamProtocol.Rtp;
    private StreamFormat[] _formats = new StreamFormat[0];
    private EncryptionMode[] _encryptionModes = new EncryptionMode[] { EncryptionMode.Default };
    private EncryptionRole _encryptionRole = EncryptionRole.Default;
    private boolean _offerDtls;
    private RtpMode _rtpMode = RtpMode.Extended;
    private boolean _multiplexRtpRtcp;
    private Direction _direction = Direction.SendReceive;
    /**
     * -1 leaves the socket's own limit.
     */
    private int _maxQueuedPackets = -1;
    /**
     * How many sent RTP packets are kept for answering NACKs; -1 gives 100.
     */
    private int _sendNackBufferLength = -1;
    private boolean _disableKeepAliveThread;

    /**
     * The SCTP settings a stream offers: the protocol named in its sctpmap, the SCTP port and
     * the channel count and largest message it accepts.
     */
    private static final String const_sctpProtocol = "icelink";
    private static final int const_sctpPort = 5000;
    private static final int const_sctpChannelCount = 1024;
    private static final long const_sctpMaxMessageSize = 65536L;

    public Stream(StreamType type)
    {
        _type = type;
    }

    public StreamType getType()
    {
        return _type;
    }

    public void setType(StreamType value)
    {
        _type = value;
    }

    public StreamProtocol getProtocol()
    {
        return _protocol;
    }

    public void setProtocol(StreamProtocol value)
    {
        _protocol = value;
    }

    public StreamFormat[] getFormats()
    {
        return _formats;
    }

    public void setFormats(StreamFormat[] value)
    {
        _formats = value;
    }

    public EncryptionMode[] getEncryptionModes()
    {
        return _encryptionModes;
    }

    public void setEncryptionModes(EncryptionMode[] value)
    {
        _encryptionModes = value;
    }

    /**
     * The DTLS role: Active (client), Passive (server) or Default, which leaves it to the
     * offer/answer.
     */
    public EncryptionRole getEncryptionRole()
    {
        return _encryptionRole;
    }

    public void setEncryptionRole(EncryptionRole value)
    {
        _encryptionRole = value;
    }

    /**
     * Whether keys are exchanged with DTLS (DTLS-SRTP for RTP; SCTP always runs in DTLS) rather
     * than in the SDP.
     */
    public boolean getOfferDtls()
    {
        return _offerDtls;
    }

    public void setOfferDtls(boolean value)
    {
        _offerDtls = value;
    }

    public RtpMode getRtpMode()
    {
        return _rtpMode;
    }

    public void setRtpMode(RtpMode value)
    {
        _rtpMode = value;
    }

    /**
     * Whether RTP and RTCP share one port (one ICE component).
     */
    public boolean getMultiplexRtpRtcp()
    {
        return _multiplexRtpRtcp;
    }

    public void setMultiplexRtpRtcp(boolean value)
    {
        _multiplexRtpRtcp = value;
    }

    public Direction getDirection()
    {
        return _direction;
    }

    public void setDirection(Direction value)
    {
        _direction = value;
    }

    public int getMaxQueuedPackets()
    {
        return _maxQueuedPackets;
    }

    public void setMaxQueuedPackets(int value)
    {
        _maxQueuedPackets = value;
    }

    public int getSendNackBufferLength()
    {
        return _sendNackBufferLength;
    }

    public void setSendNackBufferLength(int value)
    {
        _sendNackBufferLength = value;
    }

    /**
     * When true the link does not keep the active pairs alive on threads of their own.
     */
    public boolean getDisableKeepAliveThread()
    {
        return _disableKeepAliveThread;
    }

    public void setDisableKeepAliveThread(boolean value)
    {
        _disableKeepAliveThread = value;
    }

    private static String toSdpMediaType(StreamType type)
    {
        return type == StreamType.Application ? SDPMediaType.getApplication() : StringExtensions.toLower(type.toString());
    }

    private static StreamType fromSdpMediaType(String sdpMediaType)
    {
        for (StreamType type : StreamType.values())
        {
            if (Global.equals(toSdpMediaType(type), sdpMediaType))
            {
                return type;
            }
        }
        return StreamType.Application;
    }

    /**
     * The ICE media stream a link runs for a stream. Formats without a payload type (-1) are
     * numbered from dynamicPayloadType on; nextDynamicPayloadType gets the number after the last
     * one used, for the next stream.
     */
    static ICEMediaStream toICEMediaStream(Stream stream, int dynamicPayloadType, IntegerHolder nextDynamicPayloadType, TransportAddress[] serverAddresses, int streamIndex) throws Exception
    {
        ArrayList<ICEMediaFormat> mediaFormats = new ArrayList<ICEMediaFormat>();
        if (stream.getFormats() != null)
        {
            for (StreamFormat format : stream.getFormats())
            {
                int payloadType = format.getPayloadType();
                if (payloadType < 0)
                {
                    payloadType = dynamicPayloadType++;
                }
                mediaFormats.add(new ICEMediaFormat(payloadType, format.getEncodingName(), format.getClockRate(), format.getEncodingParameters()));
            }
        }
        nextDynamicPayloadType.setValue(dynamicPayloadType);
        EncryptionMode[] encryptionModes = stream.getEncryptionModes() == null ? new EncryptionMode[0] : stream.getEncryptionModes();
        return new ICEMediaStream(serverAddresses, mediaFormats.toArray(new ICEMediaFormat[0]), toSdpMediaType(stream.getType()), stream.getProtocol(), stream.getRtpMode(), stream.getDirection(), encryptionModes, stream.getEncryptionRole(), stream.getOfferDtls(), stream.getMultiplexRtpRtcp(), const_sctpProtocol, const_sctpChannelCount, const_sctpPort, const_sctpMaxMessageSize, 0, streamIndex, stream.getSendNackBufferLength());
    }

    /**
     * The stream an ICE media stream runs, as negotiated: its formats carry the payload types
     * both peers use.
     */
    static Stream fromICEMediaStream(ICEMediaStream mediaStream)
    {
        Stream stream = new Stream(fromSdpMediaType(mediaStream.getSdpMediaType()));
        stream.setProtocol(mediaStream.getProtocol());
        ICEMediaFormat[] mediaFormats = mediaStream.getMediaFormats();
        StreamFormat[] formats = new StreamFormat[ArrayExtensions.getLength(mediaFormats)];
        for (int i = 0; i < formats.length; i++)
        {
            formats[i] = new StreamFormat(mediaFormats[i].getRtpPayloadType(), mediaFormats[i].getEncodingName(), mediaFormats[i].getClockRate(), mediaFormats[i].getEncodingParameters());
        }
        stream.setFormats(formats);
        stream.setEncryptionModes(mediaStream.getEncryptionModes());
        stream.setEncryptionRole(mediaStream.getEncryptionRole());
        stream.setOfferDtls(mediaStream.getOfferDtls());
        stream.setRtpMode(mediaStream.getRtpMode());
        stream.setMultiplexRtpRtcp(mediaStream.getMultiplexRtpRtcp());
        stream.setDirection(mediaStream.getDirection());
        stream.setSendNackBufferLength(mediaStream.getSendNackBufferLength());
        stream.setDisableKeepAliveThread(mediaStream.getDisableKeepAliveThread());
        return stream;
    }

    /**
     * The per-stream side of a link's events. A link calls these for each of its streams before
     * it raises its own event, with the stream's index among streams of its type and among all
     * streams. Stream kinds that follow their links (the webrtc streams) override them; a plain
     * stream leaves the events to the link and the conference.
     */
    protected void raiseInit(LinkInitArgs e, int streamIndex, int absoluteIndex)
    {
    }

    protected void raiseUp(LinkUpArgs e, int streamIndex, int absoluteIndex)
    {
    }

    protected void raiseDown(LinkDownArgs e, int streamIndex, int absoluteIndex)
    {
    }

    protected void doRaiseReceiveRTP(Link link, RTPPacket packet, int streamIndex, int mediaIndex, Stream negotiatedStream, StreamFormat streamFormat)
    {
    }

    protected void doRaiseReceiveRTCP(Link link, RTCPPacket[] packets, int streamIndex, int mediaIndex, Stream negotiatedStream)
    {
    }

    protected void doRaiseSendRTCP(Link link, RTCPPacket[] packets, int streamIndex, int mediaIndex, Stream negotiatedStream)
    {
    }

    protected void doRaiseReceiveSCTP(Link link, SCTPMessage message, int channelIndex, int streamIndex, int mediaIndex, Stream negotiatedStream)
    {
    }
}
