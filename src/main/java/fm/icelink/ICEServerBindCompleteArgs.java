/*
 * Carries the fields every STUN bind and TURN allocate outcome shares: the server asked, the host
 * candidate whose socket sent the request, and its media stream. Success subclasses add the
 * candidates found, failure subclasses an exception.
 */
package fm.icelink;

/**
 * Arguments for the end of a STUN bind against a list of servers.
 */
class ICEServerBindCompleteArgs extends fm.Dynamic
{
    private TransportAddress _serverAddress;
    private ICEUdpHostCandidate _hostCandidate;
    private ICEMediaStream _mediaStream;

    public TransportAddress getServerAddress()
    {
        return _serverAddress;
    }

    public void setServerAddress(TransportAddress value)
    {
        _serverAddress = value;
    }

    /**
     * Candidates built from the reply take their base address and message broker from this host
     * candidate's socket.
     */
    public ICEUdpHostCandidate getHostCandidate()
    {
        return _hostCandidate;
    }

    public void setHostCandidate(ICEUdpHostCandidate value)
    {
        _hostCandidate = value;
    }

    public ICEMediaStream getMediaStream()
    {
        return _mediaStream;
    }

    public void setMediaStream(ICEMediaStream value)
    {
        _mediaStream = value;
    }
}
