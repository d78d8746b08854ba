/*
 * Mutable holder that the caller fills through setters with an offer or answer, the target peer's
 * ID and an opaque per-peer state, plus any Dynamic properties.
 */
package fm.icelink;

import fm.Dynamic;

/**
 * An offer or answer for SignalProvider.sendOfferAnswer to deliver to a peer.
 */
public class SendOfferAnswerArgs extends Dynamic
{
    private OfferAnswer _offerAnswer;
    private String _peerId;
    /**
     * Of any type the caller chooses; this class only stores and returns it, never reading it.
     */
    private Object _peerState;

    public OfferAnswer getOfferAnswer()
    {
        return _offerAnswer;
    }

    public void setOfferAnswer(OfferAnswer value)
    {
        _offerAnswer = value;
    }

    public String getPeerId()
    {
        return _peerId;
    }

    public void setPeerId(String value)
    {
        _peerId = value;
    }

    public Object getPeerState()
    {
        return _peerState;
    }

    public void setPeerState(Object value)
    {
        _peerState = value;
    }
}
