package fm.icelink;

/**
 * When candidates are signalled: Early puts the candidates gathered within the early-candidates
 * timeout into the offer or answer, Late signals each candidate on its own as it is found.
 */
public enum CandidateMode
{
    Early,
    Late
}
