package fm.icelink;

/**
 * Arguments for a permission the TURN server did not grant.
 */
class ICECreatePermissionFailureArgs extends fm.Dynamic
{
    private ICECandidate _remoteCandidate;
    private Exception _exception;

    public ICECandidate getRemoteCandidate()
    {
        return _remoteCandidate;
    }

    public void setRemoteCandidate(ICECandidate value)
    {
        _remoteCandidate = value;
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
