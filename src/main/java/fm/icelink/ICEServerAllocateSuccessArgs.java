package fm.icelink;

/**
 * Arguments for a TURN allocate that gave a server-reflexive and a relayed candidate.
 */
class ICEServerAllocateSuccessArgs extends fm.Dynamic
{
    private TransportAddress _serverAddress;
    private ICEUdpHostCandidate _hostCandidate;
    private ICEMediaStream _mediaStream;
    private String _username;
    private String _realm;
    private String _password;
    private ICEUdpServerReflexiveCandidate _serverReflexiveCandidate;
    private ICEUdpRelayedCandidate _relayedCandidate;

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

    public String getUsername()
    {
        return _username;
    }

    public void setUsername(String value)
    {
        _username = value;
    }

    public String getRealm()
    {
        return _realm;
    }

    public void setRealm(String value)
    {
        _realm = value;
    }

    public String getPassword()
    {
        return _password;
    }

    public void setPassword(String value)
    {
        _password = value;
    }

    public ICEUdpServerReflexiveCandidate getServerReflexiveCandidate()
    {
        return _serverReflexiveCandidate;
    }

    public void setServerReflexiveCandidate(ICEUdpServerReflexiveCandidate value)
    {
        _serverReflexiveCandidate = value;
    }

    public ICEUdpRelayedCandidate getRelayedCandidate()
    {
        return _relayedCandidate;
    }

    public void setRelayedCandidate(ICEUdpRelayedCandidate value)
    {
        _relayedCandidate = value;
    }
}
