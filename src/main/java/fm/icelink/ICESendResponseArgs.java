/*
 * Describes one STUN response to send. The message and destination are fixed at construction,
 * while the TURN relay and the success, failure and completion callbacks are set afterwards.
 */
package fm.icelink;

/**
 * Arguments for sending a STUN response through a message broker, directly or wrapped in a Send
 * indication to a TURN relay.
 */
class ICESendResponseArgs extends fm.Dynamic
{
    private STUNMessage _response;
    private TransportAddress _address;
    /**
     * Left null unless set, and null means a direct send to the address.
     */
    private TransportAddress _turnRelay;
    private fm.SingleAction<ICESendResponseSuccessArgs> _onSuccess;
    private fm.SingleAction<ICESendResponseFailureArgs> _onFailure;
    private fm.SingleAction<ICESendResponseCompleteArgs> _onComplete;

    /**
     * Response and address have no setters, so these args cannot be redirected. Build new args to
     * send to another destination.
     */
    public ICESendResponseArgs(STUNMessage response, TransportAddress address)
    {
        _response = response;
        _address = address;
    }

    public STUNMessage getResponse()
    {
        return _response;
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

    public fm.SingleAction<ICESendResponseSuccessArgs> getOnSuccess()
    {
        return _onSuccess;
    }

    public void setOnSuccess(fm.SingleAction<ICESendResponseSuccessArgs> value)
    {
        _onSuccess = value;
    }

    public fm.SingleAction<ICESendResponseFailureArgs> getOnFailure()
    {
        return _onFailure;
    }

    public void setOnFailure(fm.SingleAction<ICESendResponseFailureArgs> value)
    {
        _onFailure = value;
    }

    /**
     * Kept apart from success and failure. Because ICESendResponseFailureArgs extends
     * ICESendResponseCompleteArgs, a failure handler sees the same response, address and relay
     * fields as the completion handler.
     */
    public fm.SingleAction<ICESendResponseCompleteArgs> getOnComplete()
    {
        return _onComplete;
    }

    public void setOnComplete(fm.SingleAction<ICESendResponseCompleteArgs> value)
    {
        _onComplete = value;
    }
}
