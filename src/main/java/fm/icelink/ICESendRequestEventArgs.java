/*
 * Gives the before-send, success, failure and complete argument types one shared transaction
 * context. It holds the request, destination, attempt number and TURN relay that
 * ICESendRequestArgs also has, plus the broker that sends the request.
 */
package fm.icelink;

/**
 * The members shared by the arguments raised around the transmissions of a STUN request.
 */
abstract class ICESendRequestEventArgs extends fm.Dynamic
{
    /**
     * Lets a handler reach the broker that is running the transaction.
     */
    private ICEMessageBroker _messageBroker;
    private STUNMessage _request;
    private TransportAddress _address;
    private int _attempt;
    /**
     * Null when the request went straight to the address rather than inside a Send indication to a
     * relay.
     */
    private TransportAddress _turnRelay;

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
}
