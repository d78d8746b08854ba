package fm.icelink;

/**
 * Arguments for a local candidate that the ICE agent has gathered.
 */
class ICEAgentCandidateArgs extends fm.Dynamic
{
    private Candidate _candidate;

    public Candidate getCandidate()
    {
        return _candidate;
    }

    public void setCandidate(Candidate value)
    {
        _candidate = value;
    }
}
