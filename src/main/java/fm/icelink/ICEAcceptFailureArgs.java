/*
 * Carries the offer or answer and the exception of a failed accept as two plain fields, which stay
 * null until their setters run.
 */
package fm.icelink;

/**
 * Arguments for a failed ICE accept.
 */
class ICEAcceptFailureArgs extends fm.Dynamic
{
    private OfferAnswer _offerAnswer;
    private Exception _exception;

    public OfferAnswer getOfferAnswer()
    {
        return _offerAnswer;
    }

    public void setOfferAnswer(OfferAnswer value)
    {
        _offerAnswer = value;
    }

    public Exception getException()
    {
        return _exception;
    }

    public void setException(Exception value)
    {
        _exception = value;
    }
}
