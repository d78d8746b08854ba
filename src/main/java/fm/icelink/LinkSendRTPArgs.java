package fm.icelink;

/**
 * Arguments for an RTP packet a link is about to send.
 */
public class LinkSendRTPArgs extends BaseLinkArgs
{
    private RTPPacket _packet;
    private StreamFormat _streamFormat;
    private Stream _stream;
    private int _streamIndex;
    private int _mediaIndex;
    private Stream _negotiatedStream;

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

    public Stream getStream()
    {
        return _stream;
    }

    public void setStream(Stream value)
    {
        _stream = value;
    }

    public int getStreamIndex()
    {
        return _streamIndex;
    }

    public void setStreamIndex(int value)
    {
        _streamIndex = value;
    }

    public int getMediaIndex()
    {
        return _mediaIndex;
    }

    public void setMediaIndex(int value)
    {
        _mediaIndex = value;
    }

    public Stream getNegotiatedStream()
    {
        return _negotiatedStream;
    }

    public void setNegotiatedStream(Stream value)
    {
        _negotiatedStream = value;
    }
}
