package fm.icelink;

/**
 * Arguments for a TURN allocate that no server granted.
 */
class ICEServerAllocateFailureArgs extends ICEServerAllocateCompleteArgs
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
