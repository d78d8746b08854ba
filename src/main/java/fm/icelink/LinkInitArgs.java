package fm.icelink;

/**
 * Arguments for a link starting its connection attempt.
 */
public class LinkInitArgs extends BaseLinkArgs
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
