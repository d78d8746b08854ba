package fm.icelink;

/**
 * A relayed candidate whose TURN allocation is reached over TCP. The agent counts it as relayed
 * when it reports which streams run through a server.
 */
class ICETcpRelayedCandidate extends ICECandidate
{
    public ICETcpRelayedCandidate(String ipAddress, int port, int componentId, String sdpMediaType, int mediaStreamIndex)
    {
        super(ipAddress, port, componentId, sdpMediaType, mediaStreamIndex);
    }

    int getTypePreference()
    {
        return 0;
    }

    int getLocalPreference()
    {
        return 65535;
    }

    TransportAddress getBaseAddress()
    {
        return null;
    }
}
