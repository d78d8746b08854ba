package fm.icelink;

/**
 * Arguments for the completion of an ICE disconnect. The exception is null when every media
 * stream closed.
 */
class ICEDisconnectCompleteArgs extends fm.Dynamic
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
