package fm.icelink;

/**
 * The life cycle of an ICE agent: checks run, the agent concludes (raising Up) and completes, or
 * it fails.
 */
enum ICEAgentState
{
    Inactive,
    Running,
    Completing,
    Completed,
    Failed
}
