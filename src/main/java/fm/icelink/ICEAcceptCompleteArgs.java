package fm.icelink;

/**
 * Arguments for the completion of an ICE accept, raised after success or failure.
 */
class ICEAcceptCompleteArgs extends fm.Dynamic
{
    private OfferAnswer _offerAnswer;

    public OfferAnswer getOfferAnswer()
    {
        return _offerAnswer;
    }

    public void setOfferAnswer(OfferAnswer value)
    {
        _offerAnswer = value;
    }
}
