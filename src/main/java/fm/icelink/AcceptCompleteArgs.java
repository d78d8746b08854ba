package fm.icelink;

/**
 * Arguments for the completion of an accept, raised after success or failure.
 */
public class AcceptCompleteArgs extends BaseLinkArgs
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
