package fm.icelink;

/**
 * Arguments for a successful ICE create, with the offer or answer that was built.
 */
class ICECreateSuccessArgs extends fm.Dynamic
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
