package fm.icelink;

/**
 * Arguments for an ICE agent starting its offer/answer exchange.
 */
class ICEAgentInitArgs extends fm.Dynamic
{
    private boolean _initiator;

    public boolean getInitiator()
    {
        return _initiator;
    }

    public void setInitiator(boolean value)
    {
        _initiator = value;
    }
}
