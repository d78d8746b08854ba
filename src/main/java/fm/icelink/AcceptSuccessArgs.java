/*
 * Result of a successful accept, adding the accepted offer or answer to the link and conference of
 * BaseLinkArgs.
 */
package fm.icelink;

/**
 * Arguments for a successful accept.
 */
public class AcceptSuccessArgs extends BaseLinkArgs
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
