package fm.icelink;

/**
 * The role of an ICE agent. The controlling agent nominates the candidate pairs; the controlled
 * agent follows.
 */
enum ICEAgentRole
{
    Controlling,
    Controlled
}
