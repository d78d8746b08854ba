package fm.icelink;

/**
 * A server-reflexive candidate: the address a STUN or TURN server saw a host candidate's socket
 * send from (or a configured public address). It sends through its host candidate's socket.
 */
class ICEUdpServerReflexiveCandidate extends ICEUdpCandidate
{
    private ICEUdpHostCandidate _hostCandidate;
    private TransportAddress _serverAddress;

    /**
     * hostCandidate and serverAddress are null for a remote candidate.
     */
    public ICEUdpServerReflexiveCandidate(String ipAddress, int port, int componentId, String sdpMediaType, int mediaStreamIndex, ICEUdpHostCandidate hostCandidate, TransportAddress serverAddress)
    {
        super(ipAddress, port, componentId, sdpMediaType, mediaStreamIndex);
        _hostCandidate = hostCandidate;
        _serverAddress = serverAddress;
    }

    int getTypePreference()
    {
        return 100;
    }

    TransportAddress getBaseAddress()
    {
        return _hostCandidate == null ? null : _hostCandidate.getBaseAddress();
    }

    TransportAddress getServerAddressForFoundation()
    {
        return _serverAddress;
    }

    TransportAddress getRelatedAddress()
    {
        return getBaseAddress();
    }

    public ICEMessageBroker getMessageBroker()
    {
        return _hostCandidate == null ? null : _hostCandidate.getMessageBroker();
    }
}
