package fm.icelink;

/**
 * Arguments for a STUN bind that no server answered.
 */
class ICEServerBindFailureArgs extends ICEServerBindCompleteArgs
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
