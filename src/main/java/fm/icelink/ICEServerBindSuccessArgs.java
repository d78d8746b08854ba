package fm.icelink;

/**
 * Arguments for a STUN bind that found a server-reflexive candidate.
 */
class ICEServerBindSuccessArgs extends ICEServerBindCompleteArgs
{
    private ICEUdpServerReflexiveCandidate _serverReflexiveCandidate;

    public ICEUdpServerReflexiveCandidate getServerReflexiveCandidate()
    {
        return _serverReflexiveCandidate;
    }

    public void setServerReflexiveCandidate(ICEUdpServerReflexiveCandidate value)
    {
        _serverReflexiveCandidate = value;
    }
}
