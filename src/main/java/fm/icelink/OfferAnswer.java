package fm.icelink;

/**
 * An SDP offer or answer as it is signalled between peers, with the sender's tie-breaker.
 */
public class OfferAnswer
{
    private boolean _isOffer;
    private String _sdpMessage;
    private String _tieBreaker;

    public boolean getIsOffer()
    {
        return _isOffer;
    }

    public void setIsOffer(boolean value)
    {
        _isOffer = value;
    }

    public String getSdpMessage()
    {
        return _sdpMessage;
    }

    public void setSdpMessage(String value)
    {
        _sdpMessage = value;
    }

    public String getTieBreaker()
    {
        return _tieBreaker;
    }

    public void setTieBreaker(String value)
    {
        _tieBreaker = value;
    }

    /**
     * The offer/answer as JSON, for a signalling channel.
     */
    public static String toJson(OfferAnswer offerAnswer)
    {
        return Serializer.serializeOfferAnswer(offerAnswer);
    }

    public static OfferAnswer fromJson(String offerAnswerJson) throws Exception
    {
        return Serializer.deserializeOfferAnswer(offerAnswerJson);
    }
}
