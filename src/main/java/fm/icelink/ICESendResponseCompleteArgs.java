/*
 * Carries the response, destination and TURN relay of a finished send. It is also the base of the
 * failure args, which add only the exception.
 */
package fm.icelink;

/**
 * Arguments for the end of sending a STUN response.
 */
class ICESendResponseCompleteArgs extends fm.Dynamic
{
    private STUNMessage _response;
    private TransportAddress _address;
    /**
     * Null when the response was sent directly rather than through a relay.
     */
    private TransportAddress _turnRelay;

    public STUNMessage getResponse()
    {
        return _response;
    }

    public void setResponse(STUNMessage value)
    {
        _response = value;
    }

    public TransportAddress getAddress()
    {
        return _address;
    }

    public void setAddress(TransportAddress value)
    {
        _address = value;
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
