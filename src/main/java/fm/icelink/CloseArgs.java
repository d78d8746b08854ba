package fm.icelink;

/**
 * Arguments for closing a link. The reason reaches the Down event on both sides.
 */
public class CloseArgs extends fm.Dynamic
{
    private String _reason;
    private fm.SingleAction<CloseCompleteArgs> _onComplete;

    public CloseArgs()
    {
    }

    public CloseArgs(String reason)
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

    public fm.SingleAction<CloseCompleteArgs> getOnComplete()
    {
        return _onComplete;
    }

    public void setOnComplete(fm.SingleAction<CloseCompleteArgs> value)
    {
        _onComplete = value;
    }
}
