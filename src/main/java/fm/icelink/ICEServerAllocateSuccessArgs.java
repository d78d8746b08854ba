/*
 * Holds the two candidates a successful TURN allocate produced, next to the server, host
 * candidate, media stream and long-term credentials it inherits from the allocate-complete and
 * bind-complete arguments.
 */
package fm.icelink;

/**
 * Arguments for a TURN allocate that gave a server-reflexive and a relayed candidate.
 */
class ICEServerAllocateSuccessArgs extends ICEServerAllocateCompleteArgs
{
    private ICEUdpServerReflexiveCandidate _serverReflexiveCandidate;
    private ICEUdpRelayedCandidate _relayedCandidate;

    public ICEUdpServerReflexiveCandidate getServerReflexiveCandidate()
    {
        return _serverReflexiveCandidate;
    }

    public void setServerReflexiveCandidate(ICEUdpServerReflexiveCandidate value)
    {
        _serverReflexiveCandidate = value;
    }

    /**
     * The relayed candidate keeps its own copy of the allocation's credentials for its refresh,
     * permission and delete requests.
     */
    public ICEUdpRelayedCandidate getRelayedCandidate()
    {
        return _relayedCandidate;
    }

    public void setRelayedCandidate(ICEUdpRelayedCandidate value)
    {
        _relayedCandidate = value;
    }
}
