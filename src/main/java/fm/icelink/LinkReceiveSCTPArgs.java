package fm.icelink;

/**
 * Arguments for an SCTP message received on one channel of a link's stream.
 */
public class LinkReceiveSCTPArgs extends BaseLinkArgs
{
    private SCTPMessage _message;
    private int _channelIndex;
    private Stream _stream;
    private int _streamIndex;
    private int _mediaIndex;
    private Stream _negotiatedStream;

    public SCTPMessage getMessage()
    {
        return _message;
    }

    public void setMessage(SCTPMessage value)
    {
        _message = value;
    }

    public int getChannelIndex()
    {
        return _channelIndex;
    }

    public void setChannelIndex(int value)
    {
        _channelIndex = value;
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
