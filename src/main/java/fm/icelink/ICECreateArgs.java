/*
 * Holds the callbacks for asking an ICE agent to build a local offer or answer. Success receives
 * the built OfferAnswer, failure receives an exception, and complete is a separate third hook.
 */
package fm.icelink;

/**
 * Arguments for creating a local offer or answer in an ICE agent.
 */
class ICECreateArgs extends fm.Dynamic
{
    /**
     * All three callbacks start null until their setters run, and nothing here checks them.
     */
    private fm.SingleAction<ICECreateSuccessArgs> _onSuccess;
    private fm.SingleAction<ICECreateFailureArgs> _onFailure;
    private fm.SingleAction<ICECreateCompleteArgs> _onComplete;

    public fm.SingleAction<ICECreateSuccessArgs> getOnSuccess()
    {
        return _onSuccess;
    }

    public void setOnSuccess(fm.SingleAction<ICECreateSuccessArgs> value)
    {
        _onSuccess = value;
    }

    public fm.SingleAction<ICECreateFailureArgs> getOnFailure()
    {
        return _onFailure;
    }

    public void setOnFailure(fm.SingleAction<ICECreateFailureArgs> value)
    {
        _onFailure = value;
    }

    public fm.SingleAction<ICECreateCompleteArgs> getOnComplete()
    {
        return _onComplete;
    }

    public void setOnComplete(fm.SingleAction<ICECreateCompleteArgs> value)
    {
        _onComplete = value;
    }
}
