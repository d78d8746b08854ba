package fm.icelink;

/**
 * Arguments for the end of a STUN request transaction, after success or failure.
 */
class ICESendRequestCompleteArgs extends fm.Dynamic
{
    private ICEMessageBroker _messageBroker;
    private STUNMessage _request;
    private TransportAddress _address;
    private int _attempt;
    private TransportAddress _turnRelay;
    private int _maxAttempts;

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
}
