package fm.icelink;

/**
 * Arguments for a local or remote candidate of a link.
 */
public class LinkCandidateArgs extends BaseLinkArgs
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
