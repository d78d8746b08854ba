package fm.icelink;

/**
 * The kind of a signalled candidate: a host address (Private), a server- or peer-reflexive one
 * (Public), or a relayed one (Relay).
 */
public enum CandidateType
{
    Private,
    Public,
    Relay
}
