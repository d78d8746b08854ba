package fm.icelink;

/**
 * Arguments for an allocation that could not be refreshed.
 */
class ICERefreshFailureArgs extends fm.Dynamic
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
