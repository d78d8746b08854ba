package fm.icelink;

/**
 * Arguments for a successful ICE accept, with the media streams the agent now runs.
 */
class ICEAcceptSuccessArgs extends fm.Dynamic
{
    private OfferAnswer _offerAnswer;
    private ICEMediaStream[] _mediaStreams;

    public OfferAnswer getOfferAnswer()
    {
        return _offerAnswer;
    }

    public void setOfferAnswer(OfferAnswer value)
    {
        _offerAnswer = value;
    }

    public ICEMediaStream[] getMediaStreams()
    {
        return _mediaStreams;
    }

    public void setMediaStreams(ICEMediaStream[] value)
    {
        _mediaStreams = value;
    }
}
