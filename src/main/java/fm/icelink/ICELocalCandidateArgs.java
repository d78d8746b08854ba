package fm.icelink;

/**
 * A local candidate held back until the agent is ready to signal it.
 */
class ICELocalCandidateArgs
{
    private ICECandidate _candidate;

    public ICECandidate getCandidate()
    {
        return _candidate;
    }

    public void setCandidate(ICECandidate value)
    {
        _candidate = value;
    }
}
