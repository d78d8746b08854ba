package fm.icelink;

/**
 * Arguments for a STUN request transaction that got a success response.
 */
class ICESendRequestSuccessArgs extends fm.Dynamic
{
    private ICEMessageBroker _messageBroker;
    private STUNMessage _request;
    private TransportAddress _address;
    private int _attempt;
    private TransportAddress _turnRelay;
    private int _maxAttempts;
    private STUNMessage _response;
    private TransportAddress _remoteAddress;
    private boolean _relayed;
    private int _discardedPacketCount;

    public ICEMessageBroker getMessageBroker()
    {
        return _messageBroker;
    }

    public void setMessageBroker(ICEMessageBroker value)
    {
        _messageBroker = value;
    }

    public STUNMessage getRequest()
    {
        return _request;
    }

    public void setRequest(STUNMessage value)
    {
        _request = value;
    }

    public TransportAddress getAddress()
    {
        return _address;
    }

    public void setAddress(TransportAddress value)
    {
        _address = value;
    }

    public int getAttempt()
    {
        return _attempt;
    }

    public void setAttempt(int value)
    {
        _attempt = value;
    }

    public TransportAddress getTurnRelay()
    {
        return _turnRelay;
    }

    public void setTurnRelay(TransportAddress value)
    {
        _turnRelay = value;
    }

    public int getMaxAttempts()
    {
        return _maxAttempts;
    }

    public void setMaxAttempts(int value)
    {
        _maxAttempts = value;
    }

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
