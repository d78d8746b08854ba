package fm.icelink;

/**
 * A peer-reflexive candidate: an address learned from a connectivity check, either the source
 * of a check request from the peer (remote) or the mapped address a check response reported
 * for a local candidate (its base). Its priority comes from the check's PRIORITY attribute.
 */
class ICEUdpPeerReflexiveCandidate extends ICEUdpCandidate
{
    private ICEUdpCandidate _baseCandidate;

    public ICEUdpPeerReflexiveCandidate(String ipAddress, int port, int componentId, String sdpMediaType, int mediaStreamIndex, ICEUdpCandidate baseCandidate)
    {
        super(ipAddress, port, componentId, sdpMediaType, mediaStreamIndex);
        _baseCandidate = baseCandidate;
    }

    int getTypePreference()
    {
        return Candidate.getPeerReflexiveTypePreference();
    }

    TransportAddress getBaseAddress()
    {
        return _baseCandidate == null ? null : _baseCandidate.getBaseAddress();
    }

    TransportAddress getRelatedAddress()
    {
        return getBaseAddress();
    }

    public ICEMessageBroker getMessageBroker()
    {
        return _baseCandidate == null ? null : _baseCandidate.getMessageBroker();
    }
}
