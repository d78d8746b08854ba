package fm.icelink;

/**
 * Arguments for a permission the TURN server granted.
 */
class ICECreatePermissionSuccessArgs extends fm.Dynamic
{
    private ICECandidate _remoteCandidate;

    public ICECandidate getRemoteCandidate()
    {
        return _remoteCandidate;
    }

    public void setRemoteCandidate(ICECandidate value)
    {
        _remoteCandidate = value;
    }
}
