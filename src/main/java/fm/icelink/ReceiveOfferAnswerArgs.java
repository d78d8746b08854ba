package fm.icelink;

import fm.Dynamic;

/**
 * An offer or answer a signal provider received from a peer, passed to
 * SignalProvider.raiseOfferAnswer. The peer state is handed to the link made for the peer.
 */
public class ReceiveOfferAnswerArgs extends Dynamic
{
    private OfferAnswer _offerAnswer;
    private String _peerId;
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
