package fm.icelink;

/**
 * Arguments for a permission the TURN server did not grant.
 */
class ICECreatePermissionFailureArgs extends fm.Dynamic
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
