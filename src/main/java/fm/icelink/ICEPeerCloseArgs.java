package fm.icelink;

/**
 * A close request from the peer held back until the agent is up.
 */
class ICEPeerCloseArgs
{
    private String _reason;

    public String getReason()
    {
        return _reason;
    }

    public void setReason(String value)
    {
        _reason = value;
    }
}
