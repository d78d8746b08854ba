package fm.icelink;

/**
 * Arguments for sending a STUN request through a message broker. The broker retransmits the
 * request until a response arrives or maxAttempts transmissions have gone out, then raises
 * success or failure, and complete. A TURN relay address makes the broker wrap the request in a
 * Send indication to that server.
 */
class ICESendRequestArgs extends fm.Dynamic
{
    private STUNMessage _request;
    private TransportAddress _address;
    private TransportAddress _turnRelay;
    private int _attempt;
    /**
     * Seven transmissions, the STUN default (RFC 5389, Rc).
     */
    private int _maxAttempts = 7;
    private long _earliestTimeToSend;
    private fm.SingleAction<ICESendRequestBeforeSendArgs> _onBeforeSend;
    private fm.SingleAction<ICESendRequestSuccessArgs> _onSuccess;
    private fm.SingleAction<ICESendRequestFailureArgs> _onFailure;
    private fm.SingleAction<ICESendRequestCompleteArgs> _onComplete;

    public ICESendRequestArgs(STUNMessage request, TransportAddress address)
    {
        _request = request;
        _address = address;
    }

    /**
     * Sends to the address of a (remote) candidate.
     */
    public ICESendRequestArgs(STUNMessage request, ICECandidate candidate)
    {
        this(request, new TransportAddress(candidate.getIPAddress(), candidate.getPort()));
    }

    public STUNMessage getRequest()
    {
        return _request;
    }

    public TransportAddress getAddress()
    {
        return _address;
    }

    public TransportAddress getTurnRelay()
    {
        return _turnRelay;
    }

    public void setTurnRelay(TransportAddress value)
    {
        _turnRelay = value;
    }

    public int getAttempt()
    {
        return _attempt;
    }

    public void setAttempt(int value)
    {
        _attempt = value;
    }

    /**
     * 0 or less means no limit.
     */
    public int getMaxAttempts()
    {
        return _maxAttempts;
    }

    public void setMaxAttempts(int value)
    {
        _maxAttempts = value;
    }

    /**
     * In milliseconds on the broker's clock.
     */
    public long getEarliestTimeToSend()
    {
        return _earliestTimeToSend;
    }

    public void setEarliestTimeToSend(long value)
    {
        _earliestTimeToSend = value;
    }

    public fm.SingleAction<ICESendRequestBeforeSendArgs> getOnBeforeSend()
    {
        return _onBeforeSend;
    }

    public void setOnBeforeSend(fm.SingleAction<ICESendRequestBeforeSendArgs> value)
    {
        _onBeforeSend = value;
    }

    public fm.SingleAction<ICESendRequestSuccessArgs> getOnSuccess()
    {
        return _onSuccess;
    }

    public void setOnSuccess(fm.SingleAction<ICESendRequestSuccessArgs> value)
    {
        _onSuccess = value;
    }

    public fm.SingleAction<ICESendRequestFailureArgs> getOnFailure()
    {
        return _onFailure;
    }

    public void setOnFailure(fm.SingleAction<ICESendRequestFailureArgs> value)
    {
        _onFailure = value;
    }

    public fm.SingleAction<ICESendRequestCompleteArgs> getOnComplete()
    {
        return _onComplete;
    }

    public void setOnComplete(fm.SingleAction<ICESendRequestCompleteArgs> value)
    {
        _onComplete = value;
    }
}
