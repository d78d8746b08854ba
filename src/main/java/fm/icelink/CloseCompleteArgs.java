package fm.icelink;

/**
 * Arguments for the completion of a close. The exception is null when the link closed cleanly.
 */
public class CloseCompleteArgs extends BaseLinkArgs
{
    private String _reason;
    private Exception _exception;

    public String getReason()
    {
        return _reason;
    }

    public void setReason(String value)
    {
        _reason = value;
    }

    public Exception getException()
    {
        return _exception;
    }

    public void setException(Exception value)
    {
        _exception = value;
    }
}
