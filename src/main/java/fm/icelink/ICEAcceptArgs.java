package fm.icelink;

/**
 * Arguments for accepting a remote offer or answer in an ICE agent. The callbacks report the
 * outcome; values set with setDynamicValue travel on to the callback args.
 */
class ICEAcceptArgs extends fm.Dynamic
{
    private OfferAnswer _offerAnswer;
    private fm.SingleAction<ICEAcceptSuccessArgs> _onSuccess;
    private fm.SingleAction<ICEAcceptFailureArgs> _onFailure;
    private fm.SingleAction<ICEAcceptCompleteArgs> _onComplete;

    public ICEAcceptArgs(OfferAnswer offerAnswer)
    {
        _offerAnswer = offerAnswer;
    }

    public OfferAnswer getOfferAnswer()
    {
        return _offerAnswer;
    }

    public void setOfferAnswer(OfferAnswer value)
    {
        _offerAnswer = value;
    }

    public fm.SingleAction<ICEAcceptSuccessArgs> getOnSuccess()
    {
        return _onSuccess;
    }

    public void setOnSuccess(fm.SingleAction<ICEAcceptSuccessArgs> value)
    {
        _onSuccess = value;
    }

    public fm.SingleAction<ICEAcceptFailureArgs> getOnFailure()
    {
        return _onFailure;
    }

    public void setOnFailure(fm.SingleAction<ICEAcceptFailureArgs> value)
    {
        _onFailure = value;
    }

    public fm.SingleAction<ICEAcceptCompleteArgs> getOnComplete()
    {
        return _onComplete;
    }

    public void setOnComplete(fm.SingleAction<ICEAcceptCompleteArgs> value)
    {
        _onComplete = value;
    }
}
