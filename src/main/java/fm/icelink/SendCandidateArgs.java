/*
 * Mutable holder that the caller fills through setters with a candidate, the target peer's ID and
 * an opaque per-peer state, plus any Dynamic properties.
 */
package fm.icelink;

import fm.Dynamic;

/**
 * A candidate for SignalProvider.sendCandidate to deliver to a peer.
 */
public class SendCandidateArgs extends Dynamic
{
    private Candidate _candidate;
    private String _peerId;
    /**
     * Of any type the caller chooses; this class only stores and returns it, never reading it.
     */
    private Object _peerState;

    public Candidate getCandidate()
    {
        return _candidate;
    }

    public void setCandidate(Candidate value)
    {
        _candidate = value;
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
