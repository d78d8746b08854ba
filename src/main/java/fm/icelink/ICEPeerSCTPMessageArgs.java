/*
 * Buffers one peer SCTP message with the data channel index it arrived on and its media stream, so
 * it can be handled once the agent is up.
 */
package fm.icelink;

/**
 * An SCTP message from the peer held back until the agent is up.
 */
class ICEPeerSCTPMessageArgs
{
    private SCTPMessage _message;
    /**
     * Defaults to 0 until set, so an unset index reads the same as channel 0.
     */
    private int _channelIndex;
    private ICEMediaStream _mediaStream;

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
}
