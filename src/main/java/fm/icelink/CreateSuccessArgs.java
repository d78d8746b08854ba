package fm.icelink;

/**
 * Arguments for a successful create, with the offer or answer to send to the peer.
 */
public class CreateSuccessArgs extends BaseLinkArgs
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
