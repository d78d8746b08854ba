package fm.icelink;

/**
 * The state of a candidate pair in a check list.
 */
enum ICECandidatePairState
{
    Waiting,
    InProgress,
    Succeeded,
    Failed
}
