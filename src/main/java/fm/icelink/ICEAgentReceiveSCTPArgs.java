package fm.icelink;

/**
 * Arguments for an SCTP message received by an ICE agent on one channel of a stream.
 */
class ICEAgentReceiveSCTPArgs extends ICEAgentStreamArgs
{
    private SCTPMessage _message;
    private int _channelIndex;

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
}
