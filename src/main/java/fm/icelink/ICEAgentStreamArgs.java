package fm.icelink;

/**
 * Base of the arguments for packets and messages on one of an ICE agent's media streams. The
 * stream index counts streams of the same media type; the media index counts all streams.
 */
abstract class ICEAgentStreamArgs extends fm.Dynamic
{
    private ICEMediaStream _mediaStream;
    private int _streamIndex;
    private int _mediaIndex;

    public ICEMediaStream getMediaStream()
    {
        return _mediaStream;
    }

    public void setMediaStream(ICEMediaStream value)
    {
        _mediaStream = value;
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
}
