package fm.icelink;

import fm.Dynamic;

/**
 * A candidate a signal provider received from a peer, passed to SignalProvider.raiseCandidate.
 */
public class ReceiveCandidateArgs extends Dynamic
{
    private Candidate _candidate;
    private String _peerId;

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
}
