package fm.icelink;

/**
 * Arguments for an SCTP message received by an ICE agent on one channel of a stream.
 */
class ICEAgentReceiveSCTPArgs extends fm.Dynamic
{
    private SCTPMessage _message;
    private int _channelIndex;
    private ICEMediaStream _mediaStream;
    private int _streamIndex;
    private int _mediaIndex;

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
