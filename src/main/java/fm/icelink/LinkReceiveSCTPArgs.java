package fm.icelink;

/**
 * Arguments for an SCTP message received on one channel of a link's stream.
 */
public class LinkReceiveSCTPArgs extends LinkStreamArgs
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
