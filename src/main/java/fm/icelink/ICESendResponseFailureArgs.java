package fm.icelink;

/**
 * Arguments for a STUN response that could not be sent.
 */
class ICESendResponseFailureArgs extends ICESendResponseCompleteArgs
{
    private Exception _exception;

    public Exception getException()
    {
        return _exception;
    }

    public void setException(Exception value)
    {
        _exception = value;
    }
}
