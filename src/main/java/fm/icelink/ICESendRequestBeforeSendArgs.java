package fm.icelink;

/**
 * Arguments raised before each transmission of a STUN request. A handler may cancel this
 * transmission.
 */
class ICESendRequestBeforeSendArgs extends ICESendRequestEventArgs
{
    private boolean _cancel;

    public boolean getCancel()
    {
        return _cancel;
    }

    public void setCancel(boolean value)
    {
        _cancel = value;
    }
}
