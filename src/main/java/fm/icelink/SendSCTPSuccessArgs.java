/*
 * Plain result holder that SendSCTPArgs.raiseSuccess fills with the conference and link through
 * BaseLinkArgs, plus the stream, channel index and message of the acknowledged send.
 */
package fm.icelink;

/**
 * Arguments for an SCTP message that the peer acknowledged.
 */
public class SendSCTPSuccessArgs extends BaseLinkArgs
{
    private Stream _stream;
    private int _channelIndex;
    private SCTPMessage _message;

    public Stream getStream()
    {
        return _stream;
    }

    public void setStream(Stream value)
    {
        _stream = value;
    }

    public int getChannelIndex()
    {
        return _channelIndex;
    }

    public void setChannelIndex(int value)
    {
        _channelIndex = value;
    }

    public SCTPMessage getMessage()
    {
        return _message;
    }

    public void setMessage(SCTPMessage value)
    {
        _message = value;
    }
}
