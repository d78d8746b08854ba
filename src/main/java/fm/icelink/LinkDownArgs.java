/*
 * Plain holder of a link-down event's details; each flag starts false and the exception and reason
 * start null, so a handler sees only what the code raising the event set.
 */
package fm.icelink;

/**
 * Arguments for a link going down: the reason and the exception, and what caused it. A handler
 * may set retry to have the conference link the peer again.
 */
public class LinkDownArgs extends BaseLinkArgs
{
    /**
     * Neither this nor the reason gets a default, so a handler must allow both to be null.
     */
    private Exception _exception;
    private String _reason;
    /**
     * Nothing here keeps these cause flags exclusive, so a handler should not assume only one of
     * them is true.
     */
    private boolean _timedOut;
    private boolean _isSwitchingRoles;
    private boolean _deadStreamDetected;
    private boolean _relayFailureDetected;
    private boolean _newOfferReceived;
    /**
     * Unlike the other fields this is written by the handler; because it starts false, nothing is
     * linked again unless a handler sets it.
     */
    private boolean _retry;

    public Exception getException()
    {
        return _exception;
    }

    public void setException(Exception value)
    {
        _exception = value;
    }

    public String getReason()
    {
        return _reason;
    }

    public void setReason(String value)
    {
        _reason = value;
    }

    public boolean getTimedOut()
    {
        return _timedOut;
    }

    public void setTimedOut(boolean value)
    {
        _timedOut = value;
    }

    public boolean getIsSwitchingRoles()
    {
        return _isSwitchingRoles;
    }

    public void setIsSwitchingRoles(boolean value)
    {
        _isSwitchingRoles = value;
    }

    public boolean getDeadStreamDetected()
    {
        return _deadStreamDetected;
    }

    public void setDeadStreamDetected(boolean value)
    {
        _deadStreamDetected = value;
    }

    public boolean getRelayFailureDetected()
    {
        return _relayFailureDetected;
    }

    public void setRelayFailureDetected(boolean value)
    {
        _relayFailureDetected = value;
    }

    public boolean getNewOfferReceived()
    {
        return _newOfferReceived;
    }

    public void setNewOfferReceived(boolean value)
    {
        _newOfferReceived = value;
    }

    public boolean getRetry()
    {
        return _retry;
    }

    public void setRetry(boolean value)
    {
        _retry = value;
    }
}
