/*
 * Describes an agent going down as a reason text plus two flags, stored without checks; until set,
 * the reason is null and both flags are false.
 */
package fm.icelink;

/**
 * Arguments for an ICE agent going down.
 */
class ICEAgentDownArgs extends fm.Dynamic
{
    private String _reason;
    /**
     * Nothing ties the two flags together, so both, either or neither may be set.
     */
    private boolean _deadStreamDetected;
    private boolean _relayFailureDetected;

    public String getReason()
    {
        return _reason;
    }

    public void setReason(String value)
    {
        _reason = value;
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
}
