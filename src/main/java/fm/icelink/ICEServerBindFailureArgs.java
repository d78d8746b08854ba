package fm.icelink;

/**
 * Arguments for a STUN bind that no server answered.
 */
class ICEServerBindFailureArgs extends fm.Dynamic
{
    private TransportAddress _serverAddress;
    private ICEUdpHostCandidate _hostCandidate;
    private ICEMediaStream _mediaStream;
    private Exception _exception;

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

    public Exception getException()
    {
        return _exception;
    }

    public void setException(Exception value)
    {
        _exception = value;
    }
}
