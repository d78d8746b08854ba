/*
 * Carries the remote offer or answer to apply, with three optional callbacks: success or failure,
 * then completion. The success, failure and completion args each carry an offer or answer of their
 * own.
 */
package fm.icelink;

/**
 * Arguments for accepting a remote offer or answer on a link.
 */
public class AcceptArgs extends fm.Dynamic
{
    /**
     * The remote description this accept applies.
     */
    private OfferAnswer _offerAnswer;
    private fm.SingleAction<AcceptSuccessArgs> _onSuccess;
    private fm.SingleAction<AcceptFailureArgs> _onFailure;
    /**
     * Raised after whichever of success or failure occurred.
     */
    private fm.SingleAction<AcceptCompleteArgs> _onComplete;

    public AcceptArgs(OfferAnswer offerAnswer)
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

    public fm.SingleAction<AcceptSuccessArgs> getOnSuccess()
    {
        return _onSuccess;
    }

    public void setOnSuccess(fm.SingleAction<AcceptSuccessArgs> value)
    {
        _onSuccess = value;
    }

    public fm.SingleAction<AcceptFailureArgs> getOnFailure()
    {
        return _onFailure;
    }

    public void setOnFailure(fm.SingleAction<AcceptFailureArgs> value)
    {
        _onFailure = value;
    }

    public fm.SingleAction<AcceptCompleteArgs> getOnComplete()
    {
        return _onComplete;
    }

    public void setOnComplete(fm.SingleAction<AcceptCompleteArgs> value)
    {
        _onComplete = value;
    }
}
