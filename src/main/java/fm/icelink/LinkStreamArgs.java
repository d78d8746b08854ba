package fm.icelink;

/**
 * Base of the arguments for packets and messages on one of a link's streams. The stream index
 * counts streams of the same type; the media index counts all streams.
 */
public abstract class LinkStreamArgs extends BaseLinkArgs
{
    private Stream _stream;
    private int _streamIndex;
    private int _mediaIndex;
    private Stream _negotiatedStream;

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
