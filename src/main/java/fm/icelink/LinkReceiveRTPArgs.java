package fm.icelink;

/**
 * Arguments for an RTP packet received on a link, with the stream format of its payload type.
 */
public class LinkReceiveRTPArgs extends LinkStreamArgs
{
    private RTPPacket _packet;
    private StreamFormat _streamFormat;

    public RTPPacket getPacket()
    {
        return _packet;
    }

    public void setPacket(RTPPacket value)
    {
        _packet = value;
    }

    public StreamFormat getStreamFormat()
    {
        return _streamFormat;
    }

    public void setStreamFormat(StreamFormat value)
    {
        _streamFormat = value;
    }
}
