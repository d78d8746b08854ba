package fm.icelink;

/**
 * Arguments for a STUN bind that found a server-reflexive candidate.
 */
class ICEServerBindSuccessArgs extends fm.Dynamic
{
    private TransportAddress _serverAddress;
    private ICEUdpHostCandidate _hostCandidate;
    private ICEMediaStream _mediaStream;
    private ICEUdpServerReflexiveCandidate _serverReflexiveCandidate;

    public TransportAddress getServerAddress()
    {
        return _serverAddress;
    }

    public void setServerAddress(TransportAddress value)
    {
        _serverAddress = value;
    }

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

    public ICEUdpServerReflexiveCandidate getServerReflexiveCandidate()
    {
        return _serverReflexiveCandidate;
    }

    public void setServerReflexiveCandidate(ICEUdpServerReflexiveCandidate value)
    {
        _serverReflexiveCandidate = value;
    }
}
