/*
 * Adds the success response to the completion context, together with the transport address it came
 * from, whether it was relayed, and a discarded-packet count.
 */
package fm.icelink;

/**
 * Arguments for a STUN request transaction that got a success response.
 */
class ICESendRequestSuccessArgs extends ICESendRequestCompleteArgs
{
    private STUNMessage _response;
    private TransportAddress _remoteAddress;
    /**
     * False until set.
     */
    private boolean _relayed;
    /**
     * Stays 0 unless the broker sets it. This class puts no bound on the value.
     */
    private int _discardedPacketCount;

    public STUNMessage getResponse()
    {
        return _response;
    }

    public void setResponse(STUNMessage value)
    {
        _response = value;
    }

    public TransportAddress getRemoteAddress()
    {
        return _remoteAddress;
    }

    public void setRemoteAddress(TransportAddress value)
    {
        _remoteAddress = value;
    }

    public boolean getRelayed()
    {
        return _relayed;
    }

    public void setRelayed(boolean value)
    {
        _relayed = value;
    }

    public int getDiscardedPacketCount()
    {
        return _discardedPacketCount;
    }

    public void setDiscardedPacketCount(int value)
    {
        _discardedPacketCount = value;
    }
}
