package fm.icelink;

/**
 * Arguments for disconnecting an ICE agent, with the reason given to the peer and to the
 * Down event.
 */
class ICEDisconnectArgs extends fm.Dynamic
{
    private String _reason;
    private fm.SingleAction<ICEDisconnectCompleteArgs> _onComplete;

    public ICEDisconnectArgs(String reason)
    {
        _reason = reason;
    }

    public String getReason()
    {
        return _reason;
    }

    public void setReason(String value)
    {
        _reason = value;
    }

    public fm.SingleAction<ICEDisconnectCompleteArgs> getOnComplete()
    {
        return _onComplete;
    }

    public void setOnComplete(fm.SingleAction<ICEDisconnectCompleteArgs> value)
    {
        _onComplete = value;
    }
}
