package fm.icelink;

/**
 * Arguments for a failed ICE create.
 */
class ICECreateFailureArgs extends fm.Dynamic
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
