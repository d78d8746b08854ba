/*
 * Carries one TURN permission request: the remote candidate whose address the relay should admit,
 * plus success and failure callbacks set afterwards. There is no completion callback, so work that
 * must run either way belongs in both handlers.
 */
package fm.icelink;

/**
 * Arguments for asking the TURN server of a relayed candidate to let a remote candidate's
 * address send through the relay.
 */
class ICECreatePermissionArgs extends fm.Dynamic
{
    private ICECandidate _remoteCandidate;
    private fm.SingleAction<ICECreatePermissionSuccessArgs> _onSuccess;
    private fm.SingleAction<ICECreatePermissionFailureArgs> _onFailure;

    /**
     * The candidate is the only value set at construction. Both callbacks stay null until set.
     */
    public ICECreatePermissionArgs(ICECandidate remoteCandidate)
    {
        _remoteCandidate = remoteCandidate;
    }

    public ICECandidate getRemoteCandidate()
    {
        return _remoteCandidate;
    }

    public void setRemoteCandidate(ICECandidate value)
    {
        _remoteCandidate = value;
    }

    public fm.SingleAction<ICECreatePermissionSuccessArgs> getOnSuccess()
    {
        return _onSuccess;
    }

    public void setOnSuccess(fm.SingleAction<ICECreatePermissionSuccessArgs> value)
    {
        _onSuccess = value;
    }

    public fm.SingleAction<ICECreatePermissionFailureArgs> getOnFailure()
    {
        return _onFailure;
    }

    public void setOnFailure(fm.SingleAction<ICECreatePermissionFailureArgs> value)
    {
        _onFailure = value;
    }
}
